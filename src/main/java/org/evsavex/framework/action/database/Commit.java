/*
 * Commits the JDBC transaction on an import's or a record's connection, then adds "commit;" to the
 * matching SQL trace; any failure becomes an ImexException carrying only the original message.
 */
package org.evsavex.framework.action.database;

import org.evsavex.framework.Action;
import org.evsavex.framework.ImexException;
import org.evsavex.framework.Import;
import org.evsavex.framework.Record;
import org.evsavex.framework.SqlTrace;

/*
	*	Commit // commit database action
	*/

public class Commit extends Action {

	@Override
	public void execute(Import imex)									// imex
		{
		// An import already flagged in error returns here without committing.
		if (imex.isError()) return;											// error

		try {
			imex.getConnection().commit();									// commit
			imex.addSql("commit;");											// add sql
		}
		catch (Exception e)
			{
			throw new ImexException (e.getMessage()); 						// exception
			}
		}

	@Override
	public void execute(Record rec)											// action
		{
		try {
			// The trace entry goes to the context root, whose cast to SqlTrace can also throw and
			// is then wrapped the same way.
			rec.getConnection().commit();									// commit
			((SqlTrace) getContextRoot()).addSql("commit;");				// sql trace
			}
		catch (Exception e)
			{
			throw new ImexException (e.getMessage()); 						// error
			}
		}
	}
