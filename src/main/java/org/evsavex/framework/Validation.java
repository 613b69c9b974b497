package org.evsavex.framework;

import org.evsavex.framework.field.Field;

public abstract class Validation extends Action {

	//codes
	protected String code = "";
	
	private String message = null;
	
	private String errorTxt = null; 

	public Validation() {
		super();
	}
	
	
	@Override
	public final void execute(ImexComponent component) {
		try {
			String result = validate(component);
			if (result != null && ! result.equals("")) {
				if (message != null && ! message.trim().equals("")) result = message;
				// Only canFailImport "true" aborts with an exception; otherwise a failure is
				// ignored.
				if (getCanFailImport().equals("true"))
			        throw new ValidationErrorException(result);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	public String getCode() {
		return code;
	}
	
	public String getMessage() {
		return message;
	}
	
	public void setCode(String string) {
		code = string;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String validate(Record record) {
		return null;
	}
	
	public String validate(Field field) {
		return null;
	}

	
	/**
	 * execute calls this overload; unless a subclass overrides it, it hands on to the overload for
	 * a field or a record. Null means valid.
	 */
	public String validate(ImexComponent component) {
		if (component instanceof Field)
			return validate((Field) component);
		return component instanceof Record ? validate((Record) component) : null;
	}

	/**
	 * rethrows any throwable, checked ones included, without declaring it
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
