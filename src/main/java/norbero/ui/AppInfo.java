package norbero.ui;

/**
 * <p>Description:This class contains global text and data</p>
 */
public final class AppInfo {

   public static final String TITLE = "终端自动测试引擎-Terminal Auto Runner";

}
