package com.lordalio.ui.servlets.listener;

import com.lordalio.sys.run.LaunchProcess;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;

// When the servlet container launches, this servlet's
// contextInitialized method is called, and when the servlet
// container shuts down, the contextDestroyed method is called.

public class StartUpListener implements ServletContextListener {

	private static Logger logger =Logger.getLogger(StartUpListener.class);	
	
	private final ExecutorService executor = Executors.newFixedThreadPool(1);
	private volatile boolean keepRunning = true;

	public void contextInitialized(ServletContextEvent sce) {
		logger.info("Webapp is starting");
		LaunchProcess.getExecutor();
		
		executor.execute(new Runnable() {

			@Override
			public void run() {
				while (keepRunning) {
				      // loop until the context is destroyed
				      try {
				        Thread.sleep(1000000L);
				        logger.info("async thread is running");
				      }
				      catch (InterruptedException e) {
				        if (keepRunning) throw new RuntimeException("Interrupted while waiting");
				      }
				}
			}
		});
	}

	public void contextDestroyed(ServletContextEvent sce) {
		logger.info("Webapp is stopping");
		keepRunning = false;
		executor.shutdownNow();
	}
}
