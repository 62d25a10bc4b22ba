/*
 * Thread that hands the same table to its owner's queueRequest over and over, waiting up to five
 * seconds between calls, until requestStop is called.
 */
package unnamed;

import java.util.Hashtable;

final class PollingThread extends Thread {
   private final Hashtable table;
   private final ServerConnection owner;
   private boolean stopRequested = false;

   PollingThread(ServerConnection owner, Hashtable table) {
      this.owner = owner;
      this.table = table;
   }

   /**
    * notifyAll wakes the waiting loop, so it stops without sitting out the rest of the five
    * seconds.
    */
   public final synchronized void requestStop() {
      this.stopRequested = true;
      this.notifyAll();
   }

   public final void run() {
      do {
         this.owner.queueRequest(this.table);
         synchronized(this) {
            try {
               // repeat every five seconds until a stop is requested
               this.wait(5000L);
            } catch (InterruptedException e) {
            }

            // The flag is checked only after a request and a wait. A stop requested before the
            // thread starts still lets one request be queued.
            if (this.stopRequested) {
               return;
            }
         }
      } while (true);
   }
}
