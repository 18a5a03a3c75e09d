// Stand-in for the parallel runtime (not the real runtime): one place, whose runAsync queues an
// activity; a daemon scheduler thread runs each queued activity once it is ready and checks again
// later for those that are not ready yet.
package hj.lang;

import hj.runtime.wsh.Activity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class Runtime {
	private static final Place HERE = new Place();

	public static Place here() {
		return HERE;
	}

	public static Place asPlace(Object place) {
		return (Place) place;
	}

	public static final class Place {
		private final BlockingQueue<Activity> queue = new LinkedBlockingQueue<Activity>();

		private Place() {
			Thread scheduler = new Thread(this::schedule, "hj-scheduler");
			scheduler.setDaemon(true);
			scheduler.start();
		}

		public void runAsync(Activity activity) {
			queue.add(activity);
		}

		private void schedule() {
			List<Activity> waiting = new ArrayList<Activity>();
			try {
				while (true) {
					// Waits for new work; while some activities are not ready, looks at them again
					// every millisecond.
					Activity next = waiting.isEmpty() ? queue.take() : queue.poll(1, TimeUnit.MILLISECONDS);
					if (next != null) {
						waiting.add(next);
					}
					queue.drainTo(waiting);
					for (Iterator<Activity> it = waiting.iterator(); it.hasNext();) {
						Activity activity = it.next();
						if (activity.isHjTaskReady()) {
							it.remove();
							activity.runHjTask();
						}
					}
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
