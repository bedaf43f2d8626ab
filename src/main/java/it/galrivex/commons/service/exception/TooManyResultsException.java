package it.galrivex.commons.service.exception;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.orm.jpa.JpaSystemException;

/** 
 * <p>
 * Classe che verifica che l'eccezione sollevata di tipo JpaSystemException sia relativa al 
 * fatto che il numero dei risultati restituiti dall'indice è eccessivo.
 * <p>
 * 
 */
public class TooManyResultsException extends Exception {

	private static Logger log = LoggerFactory.getLogger( TooManyResultsException.class );
	
	private static final long serialVersionUID = 1763270212305630183L;

	/**
	 * Verifica se l'eccezione lanciata è del tipo "TooManyResultsException".
	 * 
	 * @param e	Eccezione sollevata.
	 * @return TRUE se l'eccezione è del tipo "TooManyResultsException", FALSE altrimenti.
	 */
	public static boolean isTooManyResultsException(JpaSystemException e) {
		
		log.info("Controllo se è una eccezione per il numero eccessivo di risultati restituiti dall'indice");
			
		boolean isTooManyResultsException = false; // Default condition

		// The walk starts from the cause, not from e itself.
		Throwable exception = e.getCause();
		
		while (!isTooManyResultsException && exception != null) {

			log.debug("Eccezione presente nello stack: {}", exception.getClass());

			// The cause is advanced before the check, so the first cause is skipped and only
			// deeper causes are tested as SQLException.
			exception = exception.getCause();
			
			if (exception instanceof SQLException) {

				SQLException sqlException = (SQLException) exception;

				// Matching is done on the message text only; an SQLException with a null message
				// would throw here.
				if (sqlException.getMessage().indexOf("DRG-51030") != -1) {
					isTooManyResultsException = true;
				}
			}
		}

		return isTooManyResultsException;
	}

}
