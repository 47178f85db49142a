package norbero.ui;

public class UnusedStubE {

}
