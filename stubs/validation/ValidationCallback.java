// Stand-in for the licensing library's result callback: the outcome of one licence check.
package validation;

public interface ValidationCallback
{
    void onGranted(int reason);

    void onRefused(int reason);

    void onCheckError(int errorCode);
}
