package it.galrivex.commons.service.conditions.where;

import it.galrivex.commons.service.conditions.WhereCondition;
import it.galrivex.commons.service.table.Table;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * By default the match ignores case and uses the CONTAIN pattern.
 */
public class LikeCondition implements WhereCondition, Serializable {
	private static final long serialVersionUID = 6495201820997924522L;

	private static Logger log = LoggerFactory.getLogger( LikeCondition.class );

	private List<Table> tables = null;

	private String param = null;
	
	private String value = null;
	
	private LikePolicy side = null;
	
	private boolean ignoreCase = true;
	
	/**
	 * Costruttore.
	 */
	public LikeCondition()
	{
		super();
		log.debug( "Costruttore()" );
		this.side = LikePolicy.CONTAIN;
	}
	
	/** 
	 * Costruttore.
	 * 
	 * @param param Parametro della condizione.
	 * @param value Valore del parametro.
	 */
	public LikeCondition( String param, String value )
	{
		log.debug( "Costruttore() - param: {}, value: {}", param, value );

		this.param = param;
		this.value = value;
		this.side = LikePolicy.CONTAIN;
	}

	/** 
	 * Costruttore.
	 * 
	 * @param param Parametro della condizione.
	 * @param value Valore del parametro.
	 * @param side Tipo di LIKE (prima | dopo | ovunque).
	 */
	public LikeCondition( String param, String value, LikePolicy side )
	{
		log.debug( "Costruttore() - param: {}, value: {}, side: {}", new Object[] { param, value, side } );

		this.param = param;
		this.value = value;
		this.side = side;
	}

	/** 
	 * Costruttore.
	 * 
	 * @param param Parametro della condizione.
	 * @param value Valore del parametro.
	 * @param side Tipo di LIKE (prima | dopo | ovunque).
	 * @param ignoreCase Ignora la differenza tra maiuscole e minuscole.
	 */
	public LikeCondition( String param, String value, LikePolicy side, boolean ignoreCase )
	{
		// ignoreCase is in the argument array but has no placeholder in the message, so it is not
		// logged.
		log.debug( "Costruttore() - param: {}, value: {}, side: {}", new Object[] { param, value, side, new Boolean( ignoreCase ) } );

		this.param = param;
		this.value = value;
		this.side = side;
		this.ignoreCase = ignoreCase;
	}
	
	/**
	 * Ottiene la stringa SQL che rappresenta il filtro.
	 * 
	 * @return Stringa SQL.
	 */
	public String getCondition()
	{
		StringBuffer conditions = new StringBuffer();

		if ( ( this.param != null ) && ( this.value != null ) )
		{
			// Applies UPPER to both the column and the bound value, so the comparison ignores case
			// whatever the case of the stored data.
			if ( this.ignoreCase )
				conditions.append( "UPPER(" ).append( this.tables.get( 0 ).getAlias() ).append( "." ).append( this.param ).append( ")" ).append( " LIKE " ).append( "UPPER(" ).append( ":" ).append( this.param.replace( '.', '_' ) ).append( ")" );
			else
				conditions.append( this.tables.get( 0 ).getAlias() ).append( "." ).append( this.param ).append( " LIKE " ).append( ":" ).append( this.param.replace( '.', '_' ) );
		}

		return ( conditions.toString() );
	}

	/**
	 * Ottiene la mappa dei parametri.
	 * 
	 * @return Mappa di parametri.
	 */
	public Map<String, Object> getParams()
	{
		Map<String, Object> params = new HashMap<String, Object>();

		if ( ( this.param != null ) && ( this.value != null ) )
			params.put( this.param.replace( '.', '_' ), this.side.convert( this.value ) );

		return ( params );
	}

	/**
	 * Descrizione della classe.
	 * 
	 * @return Descrizione.
	 */
	public String toString()
	{
		return ( "LikeCondition(" + "param: " + this.param + ", value: " + this.value + ", side: " + this.side + ")" );
	}

	public List<Table> getTables() 
	{
		return tables;
	}

	public void setTables( List<Table> tables ) 
	{
		this.tables = tables;
	}

}
