/*
 * Maps each row of the NEGOZI table in the FIDPUBLIC schema to a mutable bean whose state lives in
 * private fields reached only through getter and setter pairs. The persistence provider builds
 * instances with the no-argument constructor and then fills them through the setters. Equality and
 * hashing depend only on the store code, so two instances with the same code count as the same
 * store even if every other column differs.
 */
package it.galrivex.pos.stores;

import java.math.BigInteger;
import java.sql.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * maps the store table (NEGOZI)
 *
 */
@Entity(name = "Store")
@Table(schema = "FIDPUBLIC", name = "NEGOZI")
public class Store {

    /**
     * Primary key value, and the only field that equals and hashCode read.
     */
    private BigInteger codNeg;
    private String societa;
    private String sigla;
    private String nomeNeg;
    private String indirizzo;
    private String citta;
    private String provNeg;
    private String valuta;
    private BigInteger nTerminali;
    /**
     * Uses java.sql.Date, so the value carries a calendar date as a JDBC date type rather than a
     * java.util.Date.
     */
    private Date creDate;
    private BigInteger centroServizi;
    private String barriera;
    private String stato;
    private BigInteger numeroNeg;
    private String filiale;
    private BigInteger resi;
    private BigInteger inventario;
    private BigInteger riordino;
    private BigInteger rico;
    private BigInteger giornali;
    private String indirizzoPromozionale;
    private BigInteger nTerminaliMobile;

    /**
     * The persistence provider needs this no-argument constructor to create instances before it
     * sets any properties.
     */
    public Store() {
    }

    @Id
    @Column(name = "COD_NEG", nullable = false, length = 4)
    public BigInteger getCodNeg() {
        return codNeg;
    }

    public void setCodNeg(BigInteger codNeg) {
        this.codNeg = codNeg;
    }

    @Column(name = "SOCIETA", nullable = false, length = 1)
    public String getSocieta() {
        return societa;
    }

    public void setSocieta(String societa) {
        this.societa = societa;
    }

    @Column(name = "SIGLA", nullable = false, length = 4)
    public String getSigla() {
        return sigla;
    }

    public void setSigla(String sigla) {
        this.sigla = sigla;
    }

    @Column(name = "NOME_NEG", nullable = false, length = 30)
    public String getNomeNeg() {
        return nomeNeg;
    }

    public void setNomeNeg(String nomeNeg) {
        this.nomeNeg = nomeNeg;
    }

    @Column(name = "INDIRIZZO", length = 40)
    public String getIndirizzo() {
        return indirizzo;
    }

    public void setIndirizzo(String indirizzo) {
        this.indirizzo = indirizzo;
    }

    @Column(name = "CITTA", length = 25)
    public String getCitta() {
        return citta;
    }

    public void setCitta(String citta) {
        this.citta = citta;
    }

    @Column(name = "PROV_NEG", length = 2)
    public String getProvNeg() {
        return provNeg;
    }

    public void setProvNeg(String provNeg) {
        this.provNeg = provNeg;
    }

    @Column(name = "VALUTA", nullable = false, length = 1)
    public String getValuta() {
        return valuta;
    }

    public void setValuta(String valuta) {
        this.valuta = valuta;
    }

    /**
     * The column length here and on the other BigInteger properties has no effect on the mapping,
     * because the length attribute only applies to string-valued columns.
     */
    @Column(name = "N_TERMINALI", nullable = false, length = 4)
    public BigInteger getNTerminali() {
        return nTerminali;
    }

    public void setNTerminali(BigInteger nTerminali) {
        this.nTerminali = nTerminali;
    }

    @Column(name = "CRE_DATE", length = 7)
    public Date getCreDate() {
        return creDate;
    }

    public void setCreDate(Date creDate) {
        this.creDate = creDate;
    }

    @Column(name = "CENTRO_SERVIZI", length = 2)
    public BigInteger getCentroServizi() {
        return centroServizi;
    }

    public void setCentroServizi(BigInteger centroServizi) {
        this.centroServizi = centroServizi;
    }

    @Column(name = "BARRIERA", length = 4)
    public String getBarriera() {
        return barriera;
    }

    public void setBarriera(String barriera) {
        this.barriera = barriera;
    }

    @Column(name = "STATO", length = 1)
    public String getStato() {
        return stato;
    }

    public void setStato(String stato) {
        this.stato = stato;
    }

    @Column(name = "NUMERO_NEG", nullable = false, length = 4)
    public BigInteger getNumeroNeg() {
        return numeroNeg;
    }

    public void setNumeroNeg(BigInteger numeroNeg) {
        this.numeroNeg = numeroNeg;
    }

    @Column(name = "FILIALE", nullable = false, length = 1)
    public String getFiliale() {
        return filiale;
    }

    public void setFiliale(String filiale) {
        this.filiale = filiale;
    }

    /**
     * This one-character column and the four after it are mapped to BigInteger rather than String,
     * so the setters take numbers and not character codes.
     */
    @Column(name = "RESI", nullable = false, length = 1)
    public BigInteger getResi() {
        return resi;
    }

    public void setResi(BigInteger resi) {
        this.resi = resi;
    }

    @Column(name = "INVENTARIO", nullable = false, length = 1)
    public BigInteger getInventario() {
        return inventario;
    }

    public void setInventario(BigInteger inventario) {
        this.inventario = inventario;
    }

    @Column(name = "RIORDINO", nullable = false, length = 1)
    public BigInteger getRiordino() {
        return riordino;
    }

    public void setRiordino(BigInteger riordino) {
        this.riordino = riordino;
    }

    @Column(name = "RICO", nullable = false, length = 1)
    public BigInteger getRico() {
        return rico;
    }

    public void setRico(BigInteger rico) {
        this.rico = rico;
    }

    @Column(name = "GIORNALI", nullable = false, length = 1)
    public BigInteger getGiornali() {
        return giornali;
    }

    public void setGiornali(BigInteger giornali) {
        this.giornali = giornali;
    }

    @Column(name = "INDIRIZZO_PROMOZIONALE", length = 80)
    public String getIndirizzoPromozionale() {
        return indirizzoPromozionale;
    }

    public void setIndirizzoPromozionale(String indirizzoPromozionale) {
        this.indirizzoPromozionale = indirizzoPromozionale;
    }

    @Column(name = "N_TERMINALI_MOBILE", nullable = false, length = 2)
    public BigInteger getNTerminaliMobile() {
        return nTerminaliMobile;
    }

    public void setNTerminaliMobile(BigInteger nTerminaliMobile) {
        this.nTerminaliMobile = nTerminaliMobile;
    }

    /**
     * Identity comparison first lets an instance equal itself without reading any field.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing with getClass instead of instanceof means an instance of any subclass of
        // Store, such as a runtime proxy, is never equal to a plain Store.
        if (o == null || getClass() != o.getClass()) return false;

        Store store = (Store) o;

        // For example, two stores with codNeg 12 are equal even when their names differ. Two new
        // stores whose codNeg has not been set are also equal, because both keys are null.
        return codNeg != null ? codNeg.equals(store.codNeg) : store.codNeg == null;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only codNeg, with 0 when it is null. If codNeg changes while
        // the store sits in a hash-based set or map, later lookups will no longer find it.
        return codNeg != null ? codNeg.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Prints only the code, society, sigla, store number and branch, so the address, flags and
        // terminal counts do not appear in logs.
        return "Store{" +
                "codNeg=" + codNeg +
                ", societa='" + societa + '\'' +
                ", sigla='" + sigla + '\'' +
                ", numeroNeg=" + numeroNeg +
                ", filiale='" + filiale + '\'' +
                '}';
    }
}
