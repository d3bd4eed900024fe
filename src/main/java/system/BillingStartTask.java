/*
 * Starts the billing manager and restores its state, and asks the service to check billing when a
 * task is pending or any step throws. It always ends by setting the connect form to waiting and
 * finishing the connection.
 */
package system;

import system.billing.ui.BillingManager;
import system.form.ConnectForm;

/**
 * 接続開始
 */
final class BillingStartTask implements Runnable {

    final RalrarexService service;

    BillingStartTask(RalrarexService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        try {
            BillingManager billingManager = BillingManager.getInstance();
            billingManager.start(true);
            billingManager.restore(true);
            if(billingManager.hasPendingTask()) {
            	RalrarexService.checkBilling(service);
            }
        } catch (Throwable ex) {
        	RalrarexService.checkBilling(service);
        } finally {
            ConnectForm.waiting = true;
            RalrarexService.finishConnect(service);
        }
    }
}
