/*
 * Runnable that ConsumeTask posts to its handler to report a consume outcome to the task's
 * single-purchase listener.
 */
package system.billing.util;

import java.util.List;

final class ConsumeFinishedNotifier
  implements Runnable
{
  final ConsumeTask task;
  final List results;

  ConsumeFinishedNotifier(ConsumeTask paramConsumeTask, List paramList)
  {
    this.task = paramConsumeTask;
    this.results = paramList;
  }

  @Override
  public final void run()
  {
    IabHelper.OnConsumeFinishedListener localOnConsumeFinishedListener = this.task.listener;
    this.task.purchases.get(0);
    // Only the first result is delivered, and an empty list makes get(0) throw.
    localOnConsumeFinishedListener.onConsumeFinished((IabResult)this.results.get(0));
  }
}
