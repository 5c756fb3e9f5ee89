// Stand-in for Play Billing's setup listener: told how the connection to the billing service ended.
package billing;

public interface BillingSetupListener
{
    void onBillingSetupFinished(int responseCode);
}
