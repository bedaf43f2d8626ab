/*
 * Maps a row of FIDPUBLIC.CODICI to a JPA entity: a value keyed by domain, code and the start date
 * of its validity, with an optional end date. The three @Id getters together form the composite
 * key, which the properties of CodePK must mirror. The mapping annotations sit on the getters, so
 * the provider reads and writes state through these accessors.
 */
package it.galrivex.commons.model;

import java.sql.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

/**
 * Codice di un dominio (ad esempio le filiali), valido tra dateFrom e dateTo.
 */
@Entity(name = "Code")
@IdClass(CodePK.class)
@Table(schema = "FIDPUBLIC", name = "CODICI")
public class Code {

	private String domain;
	private String code;
	private Date dateFrom;
	/**
	 * DATE_TO is not declared not-null, so a row may leave it empty.
	 */
	private Date dateTo;
	private String value;

	@Id
	@Column(name = "DOMINIO", nullable = false, length = 30)
	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	@Id
	@Column(name = "CODICE", nullable = false, length = 30)
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	@Id
	@Column(name = "DATE_FROM", nullable = false, length = 7)
	public Date getDateFrom() {
		return dateFrom;
	}

	public void setDateFrom(Date dateFrom) {
		this.dateFrom = dateFrom;
	}

	@Column(name = "DATE_TO", length = 7)
	public Date getDateTo() {
		return dateTo;
	}

	public void setDateTo(Date dateTo) {
		this.dateTo = dateTo;
	}

	@Column(name = "VALORE", length = 80)
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
