/*
 * Quartz job listener that hands one shared Spring TransactionTemplate to each job instance of
 * type AbstractTransactionalJobLogic just before it runs. Other jobs pass unchanged, and the
 * vetoed and executed callbacks do nothing. The template must be set through
 * setTransactionTemplate before jobs start, or null is handed over.
 */
package com.weltetra.common.scheduler;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Injects TransactionTemplate for every executed job that extends AbstractTransactionalJobLogic to make transactions possible.  
 */
public class TransactionTemplateInjectorGlobalListener implements JobListener {

	TransactionTemplate transactionTemplate;
	
	/* (non-Javadoc)
	 * @see org.quartz.JobListener#getName()
	 */
	@Override
	public String getName() {
		// The simple class name serves as the name Quartz registers this listener under.
		return this.getClass().getSimpleName();
	}

	/* (non-Javadoc)
	 * @see org.quartz.JobListener#jobExecutionVetoed(org.quartz.JobExecutionContext)
	 */
	@Override
	public void jobExecutionVetoed(JobExecutionContext context) {
	}

	/* (non-Javadoc)
	 * @see org.quartz.JobListener#jobToBeExecuted(org.quartz.JobExecutionContext)
	 */
	@Override
	public void jobToBeExecuted(JobExecutionContext context) {
		Job job = context.getJobInstance();
		// Runs on each execution, since Quartz normally creates a fresh job instance every time.
		if(job instanceof AbstractTransactionalJobLogic) {
			((AbstractTransactionalJobLogic)job).setTransactionTemplate(transactionTemplate);
		}
	}

	/* (non-Javadoc)
	 * @see org.quartz.JobListener#jobWasExecuted(org.quartz.JobExecutionContext, org.quartz.JobExecutionException)
	 */
	@Override
	public void jobWasExecuted(JobExecutionContext context,
			JobExecutionException jobException) {
	}

	public void setTransactionTemplate(TransactionTemplate transactionTemplate){
		this.transactionTemplate = transactionTemplate;
	}
}
