package it.galrivex.pos.stores;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * define behaviour for store-related data access
 *
 */
public interface StoreDAO {

    /*
     * constants
     */

    List<String> GALRIVEX_STORE_SOCIETIES = new ArrayList<String>(){
        {
            // A mutable anonymous ArrayList subclass shared by every implementation; adding or
            // removing items here changes the constant for all callers at runtime.
            add("1");
            add("2");
        }};

    /**
     * Compared against Store.getStato(), a one-character column, so this must stay a single
     * character.
     */
    String ACTIVE_STORE_STATE = "1";

    /**
     * Two characters while BARRIERA allows four, so matching relies on exact equality with the
     * stored value.
     */
    String SUPERMARKET_BARRIER = "VS";

    /**
     * get all active supermarket stores
     */
    public List<Store> getActiveSupermarkets();

    /**
     * get all active supermarket stores for specified society
     *
     * @param society the store society
     */
    public List<Store> getActiveSupermarkets(String society);

    /**
     * get all active supermarket stores for specified societies
     *
     * @param societies
     */
    public List<Store> getActiveSupermarkets(List<String> societies);

    /**
     * get all stores with specified state for specified societies
     *
     * @param societies
     * @param state
     */
    public List<Store> getActiveStores(List<String> societies, String state);

    /**
     * gets stores with specified names and state "active"
     *
     * @param names
     */
    public List<Store> getActiveSupermarketsByName(List<String> names);

    /**
     * gets active stores with specified societies and barriers
     *
     * @param societies
     * @param barriers
     */
    public List<Store> getActiveSupermarkets(List<String> societies, List<String>  barriers);

    /**
     * gets stores with specified barriers and state
     *
     * @param societies
     * @param barriers
     * @param state
     */
    public List<Store> getActiveStores(List<String> societies, List<String>  barriers, String state);

    /**
     * gets all supermarket stores with barrier "VS" excluding
     * given list of codes
     *
     * @param societies
     * @param excludedStoreCodes
     */
    public List<Store> getNonExcludedActiveSupermarkets(List<String> societies, List<String> excludedStoreCodes);

    /**
     * resolve branchOfficeCode (filiale) for store with given code
     *
     * @param storeCode
     */
    public String resolveBranchOfficeCode(String storeCode);

    /**
     * get a specific store, if exists
     *
     * @param societa store society
     * @param codNeg store code
     * @param activeOnly
     */
    public Store getStoreByCode(String societa, BigInteger codNeg, boolean activeOnly);
}
