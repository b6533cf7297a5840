package fr.zallavel.glips.core;

import java.io.IOException;
import java.io.OutputStream;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * This thread will write a "\r\n" regularly in the output to be sure that if 
 * the process need inputs from the user it won't stay stuck. 
 * It will also send the quit command when the process is canceled in GLIPS.
 */

public class AbortThread extends Thread
{
   /** String that must be written in the output stream to be sure the process
       is not stuck while waiting for user's inputs */
   private static final String CRLF = new String("\r\n");

   /** output stream of the process to write to */
   private OutputStream stream;

   /** IProgressMonitor to check if the process is cancelled */
   private IProgressMonitor monitor;

   /** True if the thread is terminated */
   private boolean terminated = false;

   /* True if a call to abort the process was called */
   private boolean askAbort = false;

   /* True if a call to askTerminate was called */
   private boolean askTerminate = false;

   /**
    * The thread starts inside the constructor, after the stream and monitor are assigned, so run
    * never sees them unset.
    */
   public AbortThread(Process process, IProgressMonitor monitor)
   {
      super("Abort Thread");
      this.stream = process.getOutputStream();
      this.monitor = monitor;
      start();
   }

   public AbortThread(OutputStream stream, IProgressMonitor monitor)
   {
      super("Abort Thread");
      this.stream = stream;
      this.monitor = monitor;
      start();
   }

   
   public void askTerminate() 
   {
      askTerminate =  true;
   }

   public boolean isTerminated() 
   {
      return terminated;
   }

   public void askAbort()
   {
      askAbort = true;
   }
   public boolean isAborted()
   {
      // This uses the non-short-circuit operator, so monitor.isCanceled() is called on every
      // check; the monitor must not be null.
      return  (askAbort |
               monitor.isCanceled());
   }

   /**
    * Write errors are ignored, for example once the process has exited and closed its input, and
    * the loop keeps going until terminated.
    */
   private void write(byte[] string)
   {
      try
      {
         stream.write(string);
         stream.flush();
      }
      catch (IOException e)
      {

      }
   }

   public void run()
   {
      while (!terminated)
      {
         try
         {
            // An interrupt only shortens this one-second wait.
            Thread.sleep(1000);
         }
         catch (InterruptedException e)
         {

         }

         // On abort, "quit" is sent between line breaks once and the loop then ends; the periodic
         // blank lines stop.
         if(isAborted())
         {
           String abortCommand =  new String(CRLF + "quit" + CRLF);
           byte[] quit = abortCommand.getBytes();
           write(quit);
           terminated = true;
         }

         else 
         {
            byte [] space = {' ', '\r', '\n'};

            // writes a blank line to the output to be sure that if a process 
            // wait for an input, it won't stay stuck
            write(space);
         }
         
         // This is checked after the write, so a terminate request allows one more write and ends
         // the loop within about one second.
         if(askTerminate)
         {
            terminated = true;
         }
      }

   }

}
