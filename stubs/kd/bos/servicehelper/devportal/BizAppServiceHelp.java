// Host platform stand-in: business applications; an app's id is its number.
package kd.bos.servicehelper.devportal;

public final class BizAppServiceHelp {
    private BizAppServiceHelp() {
    }

    public static String getAppIdByAppNumber(String appNumber) {
        return appNumber;
    }
}
