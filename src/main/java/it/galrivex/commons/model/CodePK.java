/*
 * Composite primary key for an entity identified by a domain, a code and a date, used as a JPA id
 * class. The column mappings sit on the getters, so the persisted properties are domain, code and
 * dateFrom. The dateFrom property reads and writes the dateTo field. Value equality and hashing
 * over all three fields let two keys with the same values identify the same row.
 */
package it.galrivex.commons.model;

import java.io.Serializable;
import java.sql.Date;

import javax.persistence.Column;

@SuppressWarnings("serial")
public class CodePK implements Serializable {

	private String domain;
	private String code;
	private Date dateTo;

	public static final String BRANCH_OFFICE_DOMAIN_NAME = "FILIALE";

	/**
	 * Required by JPA for an id class.
	 */
	public CodePK() {
	}

	public CodePK(String domain, String code, Date dateFrom) {
		this.domain = domain;
		this.code = code;
		this.dateTo = dateFrom;

	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj){
			return true;
		}

		if(obj == null || getClass() != obj.getClass()){
			return false;
		}

		CodePK codePK=(CodePK)obj;

		if(!code.equals(codePK.code)){
			return false;
		}

		if(!dateTo.equals(codePK.dateTo)){
			return false;
		}

		if(!domain.equals(codePK.domain)){
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// All three fields must be set before equals or hashCode is used, since both call methods
		// on them directly.
		int result;
		result= domain.hashCode();
		result=31*result + code.hashCode();
		result= 31*result + dateTo.hashCode();
		return result;
	}


	@Column(name = "DOMINIO", nullable = false, length = 30)
	public String getDomain() {
		return domain;
	}

	@Column(name = "CODICE", nullable = false, length = 30)
	public String getCode() {
		return code;
	}

	@Column(name = "DATE_FROM", nullable = false, length = 7)
	public Date getDateFrom() {
		return dateTo;
	}

	public void setDomain(final String domain){
		this.domain=domain;
	}


	public void setCode(final String code){
		this.code=code;
	}


	public void setDateFrom(final Date dateTo){
		this.dateTo=dateTo;
	}


}
