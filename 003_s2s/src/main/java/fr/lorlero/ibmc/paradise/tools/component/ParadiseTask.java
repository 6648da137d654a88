package fr.lorlero.ibmc.paradise.tools.component;

import fr.lorlero.ibmc.paradise.tools.ParadiseTool;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.jdesktop.swingworker.SwingWorker;

/**
 * A background job of a tool. Its messages reach the progress monitor on the event dispatch
 * thread, and an exception it ends with is shown there.
 */
public abstract class ParadiseTask extends SwingWorker<Void, String> {

	protected ParadiseTool tool;
	protected ProgressMonitor monitor;

	public ParadiseTask(ParadiseTool tool, ProgressMonitor monitor) {
		this.tool = tool;
		this.monitor = monitor;
	}

	protected void setMessage(String message) {
		// Several publish calls may be merged into one call to process.
		publish(message);
	}

	/**
	 * Called by the job when its work is over.
	 */
	protected void finished() {
		publish("Done");
	}

	@Override
	protected void process(List<String> messages) {
		// Only the last message of a batch is shown; the label would overwrite the others anyway.
		monitor.printMessage(messages.get(messages.size() - 1));
	}

	@Override
	protected void done() {
		// get rethrows the job's failure inside an ExecutionException, whose cause is the job's
		// own exception; after a success nothing is changed here.
		try {
			get();
		} catch (ExecutionException e) {
			monitor.printException(e.getCause());
			monitor.stopAnimation();
		} catch (InterruptedException e) {
			monitor.printException(e);
			monitor.stopAnimation();
		}
	}
}
