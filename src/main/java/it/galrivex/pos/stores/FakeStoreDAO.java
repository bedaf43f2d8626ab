/*
 * Builds Store objects that carry only a sigla, either from names returned by a configured SQL
 * query or from names the caller passes in. No method uses its society, barrier or exclusion
 * arguments. The query path needs both setDataSource and setQuery called first; otherwise it
 * throws IllegalStateException, as resolveBranchOfficeCode and getStoreByCode always do.
 */
package it.galrivex.pos.stores;

import it.galrivex.commons.templates.TemplateProcessor;
import it.galrivex.commons.util.SpringJDBCUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

public class FakeStoreDAO extends TemplateProcessor implements StoreDAO {

    private SimpleJdbcTemplate template;
    private String query;

    public List<Store> getActiveSupermarkets() {
        return getSupermarketsOrThrow();
    }

    protected List<Store> getSupermarketsOrThrow() {
        if (template == null || query == null) {
            throw new IllegalStateException("method not implemented");
        }
        // SpringJDBCUtils.STRING_MAPPER maps each row to a String; rows "A" and "B" become two
        // stores with sigla A and B, in row order.
        List<String> storeNames = template.query(query, SpringJDBCUtils.STRING_MAPPER);
        return createStoresObjects(storeNames);
    }

    public List<Store> getActiveSupermarkets(String society) {
        return getSupermarketsOrThrow();
    }

    public List<Store> getActiveSupermarkets(List<String> societies) {
        return getSupermarketsOrThrow();
    }

    public List<Store> getActiveStores(List<String> societies, String barrier) {
        return getSupermarketsOrThrow();
    }

    public List<Store> getActiveSupermarketsByName(List<String> storeNames) {
        return createStoresObjects(storeNames);
    }

    private List<Store> createStoresObjects(List<String> storeNames) {
        // Output keeps input order and duplicates; a null name list throws NullPointerException
        // here.
        List<Store> stores = new ArrayList<Store>(storeNames.size());
        for (String name : storeNames) {
            final Store store = new Store();
            store.setSigla(name);
            stores.add(store);
        }
        return stores;
    }

    public List<Store> getActiveSupermarkets(List<String> societies, List<String> storeNames) {
        return createStoresObjects(storeNames);
    }

    public List<Store> getActiveStores(List<String> societies, List<String> storeNames, String barrier) {
        return createStoresObjects(storeNames);
    }

    /**
     * The exclusion list is ignored, so excluded names still come back from the query.
     */
    public List<Store> getNonExcludedActiveSupermarkets(List<String> societies, List<String> excludedStoreNamesList) {
        return getSupermarketsOrThrow();
    }

    public String resolveBranchOfficeCode(String branchOfficeName) {
        throw new IllegalStateException("method not implemented");
    }

    public Store getStoreByCode(String location, BigInteger storeCode, boolean translateLocationName) {
        throw new IllegalStateException("method not implemented");
    }

    public void setDataSource(DataSource dataSource) {
        template = new SimpleJdbcTemplate(dataSource);
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
