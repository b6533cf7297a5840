package fr.zallavel.glips.apis;

/**
 * A progress monitor that reports nothing.
 */
public class NullProgressMonitor implements IProgressMonitor
{
	/**
	 * @see fr.zallavel.glips.apis.IProgressMonitor#beginTask(java.lang.String, int)
	 */
	@Override
	public void beginTask(String name, int totalWork)
	{
	}

	/**
	 * @see fr.zallavel.glips.apis.IProgressMonitor#subTask(java.lang.String)
	 */
	@Override
	public void subTask(String name)
	{
	}
}
