/*
 * Reads Store entities through JPA, narrowing by society, state, barrier and included or excluded
 * store names. The public finders fill in defaults from the StoreDAO constants (default societies,
 * active state, supermarket barrier) and all funnel into internalGetStores, which builds the JPQL
 * text and binds only the parameters it used. Branch office lookups go through the Code entity
 * with a date-validity check, and getStoreByCode can chain one into a store search. @Transactional
 * on the class puts every public method in a Spring transaction.
 */
package it.galrivex.pos.stores;

import it.galrivex.commons.model.CodePK;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TemporalType;

import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Transactional
public class JPAStoreDAO implements StoreDAO {

    private EntityManager em;

    @PersistenceContext
    public void setEm(EntityManager em) {
        this.em = em;
    }

    public List<Store> getActiveSupermarkets() {
        return getActiveSupermarkets(GALRIVEX_STORE_SOCIETIES);
    }

    public List<Store> getActiveSupermarkets(String society) {
        // A null society becomes a one-element list holding null rather than a null list, so the
        // default societies are not applied here.
        List<String> societies = Arrays.asList(new String[]{society});
        return getActiveStores(societies, SUPERMARKET_BARRIER);
    }

    public List<Store> getActiveSupermarkets(List<String> societies) {
        return getActiveStores(societies, SUPERMARKET_BARRIER);
    }

    public List<Store> getActiveSupermarkets(List<String> societies, List<String> storeNames) {
        return getActiveStores(societies, storeNames, SUPERMARKET_BARRIER);
    }

    public List<Store> getActiveStores(List<String> societies, String barrier) {
        List<String> societiesList = resolveSocietiesList(societies);
        return internalGetStores(societiesList, null, null, ACTIVE_STORE_STATE, barrier);
    }

    public List<Store> getActiveStores(List<String> societies, List<String> storeNames, String barrier) {
        List<String> societiesList = resolveSocietiesList(societies);
        return internalGetStores(societiesList, storeNames, null, ACTIVE_STORE_STATE, barrier);
    }

    public List<Store> getNonExcludedActiveSupermarkets(List<String> societies, List<String> excludedStoreNamesList) {
        List<String> societiesList = resolveSocietiesList(societies);
        return internalGetStores(societiesList, null, excludedStoreNamesList, ACTIVE_STORE_STATE, SUPERMARKET_BARRIER);
    }

    private List<String> resolveSocietiesList(List<String> societies) {
        // Only null selects the defaults; an empty list is passed through and rejected by the
        // assertion in internalGetStores.
        return societies!=null?societies:GALRIVEX_STORE_SOCIETIES;
    }

    public List<Store> getActiveSupermarketsByName(List<String> storeNames) {
        // No society filter; only the active stores with these names are kept.
        return internalGetStores(null, storeNames, null, ACTIVE_STORE_STATE, SUPERMARKET_BARRIER);
    }
    
    protected List<Store> internalGetStores(List<String> societies,
                                            List<String> storeNames,
                                            List<String> excludedStoreNames,
                                            String storeStatus,
                                            String barrier) {
        // A non-null empty list would make an empty IN clause, so each list must be null (no
        // filter) or non-empty; Assert.isTrue throws IllegalArgumentException otherwise.
        Assert.isTrue(societies == null || societies.size()>0, "if the societies list is not null it can't be empty");
        Assert.isTrue(storeNames == null || storeNames.size()>0, "if the storeNames list is not null it can't be empty");
        Assert.isTrue(excludedStoreNames == null || excludedStoreNames.size()>0, "if the excludedStoreNames list is not null it can't be empty");
        Assert.isTrue(storeNames == null || excludedStoreNames == null, "you can't specify both exclusions and inclusions for store names");
        // The always-true 1=1 lets every optional clause start with and. With societies [S], the
        // active state, barrier B and no names, the text ends in: and s.societa in (:society) and
        // s.stato=:status and s.barriera=:barrier.
        Query query = em.createQuery("select s from Store as s where 1=1 " +
                stringIfNotNull(societies, "and s.societa in (:society) ") +
                stringIfNotNull(storeStatus, "and s.stato=:status ") +
                stringIfNotNull(barrier, "and s.barriera=:barrier ") +
                stringIfNotNull(storeNames, "and s.sigla in (:names) ") +
                stringIfNotNull(excludedStoreNames, "and s.sigla not in (:excludedNames) "));
        // Parameters are bound under the same null tests as the clauses, because JPA rejects
        // setting a name the query text does not contain.
        setIfNotNull(query, "society", societies);
        setIfNotNull(query, "status", storeStatus);
        setIfNotNull(query, "barrier", barrier);
        setIfNotNull(query, "names", storeNames);
        setIfNotNull(query, "excludedNames", excludedStoreNames);
        return query.getResultList();
    }

    protected String stringIfNotNull(Object object, String string) {
        return object != null ? string : "";
    }

    protected void setIfNotNull(Query query, String parameterName, Object parameterValue) {
        if (parameterValue != null) {
            query.setParameter(parameterName, parameterValue);
        }
    }

    public String resolveBranchOfficeCode(String branchOfficeName) {
        // A code is valid when its start date is strictly before now and its end date is now or
        // later; a null bound leaves that side open.
        Query query = em.createQuery("select c.code from Code c where c.domain = :domain " +
                "  and c.value = :value " +
                "  and ( c.dateFrom is null or c.dateFrom < :date ) " +
                "  and ( c.dateTo is null or c.dateTo >= :date )");
        query.setParameter("value", branchOfficeName);
        query.setParameter("domain", CodePK.BRANCH_OFFICE_DOMAIN_NAME);
        query.setParameter("date", new Date(), TemporalType.TIMESTAMP);
        String branchOfficeCode = (String) executeAndGetFirstElement(query,
                "Could not determine branch office code starting" +
                        " from code='" + branchOfficeName + "'" +
                        ", domain='" + CodePK.BRANCH_OFFICE_DOMAIN_NAME + "' and today's date");
        return branchOfficeCode;
    }

    /**
     * Throws with the given message when nothing matches; with several rows the first one returned
     * is used, and the query has no ordering.
     */
    private Object executeAndGetFirstElement(Query query, String errorMessage) {
        List resultList = query.getResultList();
        int size = resultList.size();
        if (size == 0) {
            throw new RuntimeException(errorMessage);
        }
        return resultList.get(0);
    }

    public Store getStoreByCode(String location, BigInteger storeCode, boolean translateLocationName) {
        String branchOffice;
        // True means location is a branch office name to translate into its code; false means it
        // is already the code compared with filiale.
        if (translateLocationName) {
            branchOffice = resolveBranchOfficeCode(location);
        } else {
            branchOffice = location;
        }
        final Query query = em.createQuery("select s from Store s where s.filiale = :branchOffice " +
                "  and s.numeroNeg = :storeCode ");
        query.setParameter("branchOffice", branchOffice);
        query.setParameter("storeCode", storeCode);
        Store store = (Store) executeAndGetFirstElement(query, "could not find store with location='" + location + "'" +
                " and storeCode='" + storeCode + "'");
        return store;
    }
}
