package norbero.ui;

public class UnusedStubF {
}
