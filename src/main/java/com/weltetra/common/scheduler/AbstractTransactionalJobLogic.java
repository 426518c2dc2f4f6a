package com.weltetra.common.scheduler;

import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * all business logic should extends from this class
 */
public abstract class AbstractTransactionalJobLogic extends AbstractJobLogic {

	private TransactionTemplate txTemplate;

	public void setTransactionTemplate(TransactionTemplate transactionTemplate) {
		this.txTemplate = transactionTemplate;
	}

	/**
	 * Returns the TransactionTemplate given to setTransactionTemplate.
	 */
	public TransactionTemplate getTransactionManager() {
		return txTemplate;
	}

	@Override
	public void executeJob() {

		// runInTx runs inside one transaction from the template. The template must be set through
		// setTransactionTemplate before the job first runs. A runtime exception from runInTx rolls
		// back and then reaches execute, which logs and swallows it.
		txTemplate.execute(new TransactionCallback() {

			public Object doInTransaction(TransactionStatus status) {
				runInTx();
				return null;
			}
		});
	}

	/**
	 * Implement this method to provide application specific logic to run.
	 */
	abstract protected void runInTx();

}
