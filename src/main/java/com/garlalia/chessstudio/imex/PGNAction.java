package com.garlalia.chessstudio.imex;

import com.garlalia.chessstudio.board.PGNReader;

import org.evsavex.framework.Action;
import org.evsavex.framework.ImexException;
import org.evsavex.framework.field.Field;

/**
 * This Action converts a PGN into a move sequence.<br/>
 *
 */
public class PGNAction extends Action {

	public PGNAction() {
	}

	/**
	 * Main method that converts the PGN String into a App internal move format.
	 */
	@Override
	public void execute(Field source) {
		// The inner catch wraps any failure in an ImexException that keeps the cause. The outer
		// catch rethrows it unchanged without declaring it.
		try {
			try {
				Field pFEN = this.getContextRecord().getField("FEN");
				PGNReader reader;
				// When the FEN field has a value, parsing starts from that position.
				if (pFEN.getValue() != null){
					reader = new PGNReader(pFEN.getValue().toString(),source.getValue().toString());
				}else{
					reader = new PGNReader(source.getValue().toString());
				}
				// Only the exact value "no" changes the reader setting. Null or any other value
				// leaves the reader's default.
				if ("no".equals((String) this.getContextRecord().getField("ignoreBadVariations").getValue())){
					reader.setIgnoreBadVariations(false);
				}
				String moves = reader.read().toMoveSequenceString();
				source.setValue(moves);
			}
			catch (Exception e) {
				ImexException ee = new ImexException("Invalid PGN; "+e.getMessage());
				ee.initCause(e);
				throw ee;
			}
		}
		catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	// execute() does not declare checked exceptions, so they are rethrown unchecked
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
