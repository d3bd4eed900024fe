/*
 * Consumes each purchase in turn on the calling thread and collects one IabResult per purchase:
 * code 0 with a message on success, or the exception's result on failure. It then ends the
 * helper's async operation and posts notifier runnables to the handler, so listeners run on the
 * handler's thread. Posting is skipped once the helper is disposed.
 */
package system.billing.util;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class ConsumeTask
  implements Runnable
{
  final IabHelper helper;
  final IabHelper.OnConsumeFinishedListener listener;
  final IabHelper.OnConsumeMultiFinishedListener multiListener;
  final List purchases;
  final Handler handler;

  ConsumeTask(IabHelper paramIabHelper, List paramList, IabHelper.OnConsumeFinishedListener paramOnConsumeFinishedListener, Handler paramHandler)
  {
    this.helper = paramIabHelper;
    this.purchases = paramList;
    this.listener = paramOnConsumeFinishedListener;
    this.handler = paramHandler;
    // The only constructor leaves multiListener null, so here only the single-listener notifier
    // can be posted.
    this.multiListener = null;
  }

  @Override
  public final void run()
  {
    ArrayList localArrayList = new ArrayList();
    Iterator localIterator = this.purchases.iterator();
    while (localIterator.hasNext())
    {
      Purchase localPurchase = (Purchase)localIterator.next();
      try
      {
        this.helper.consume(localPurchase);
        localArrayList.add(new IabResult(0, "Successful consume of sku " + localPurchase.getSku()));
      }
      catch (IabException localIabException)
      {
        // A failure does not stop the loop, so the results list keeps one entry per purchase, in
        // the same order.
        localArrayList.add(localIabException.getResult());
      }
    }
    // Reached after every purchase has been tried, whether each one succeeded or failed.
    this.helper.endAsyncOperation();
    if ((!this.helper.disposed) && (this.listener != null))
      this.handler.post(new ConsumeFinishedNotifier(this, localArrayList));
    if ((!this.helper.disposed) && (this.multiListener != null))
      this.handler.post(new ConsumeMultiFinishedNotifier(this, localArrayList));
  }
}
