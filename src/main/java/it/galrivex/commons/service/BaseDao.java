/*
 * Generic data-access contract for JPA entities: counting, finding, creating, updating and
 * removing instances of any entity class, with queries narrowed by a Filter.
 */
package it.galrivex.commons.service;

import it.galrivex.commons.service.exception.TooManyResultsException;
import it.galrivex.commons.service.filter.Filter;

import java.util.List;

import org.springframework.orm.jpa.JpaTemplate;

public interface BaseDao {

	/**
	 * Exposes the Spring template the operations run through, so callers can do persistence work
	 * the other methods do not cover.
	 */
	JpaTemplate getJpaTemplate();

	<T> long countAll(Class<T> target) throws TooManyResultsException;

	<T> long countByFilter(Class<T> target, Filter filter)
			throws TooManyResultsException;

	<T> List<T> findAll(Class<T> target) throws TooManyResultsException;

	<T> T findSingleResultByFilter(Class<T> target, Filter filter);

	<T> List<T> findByFilter(Class<T> target, Filter filter)
			throws TooManyResultsException;

	<E> E create(E entity);

	<E> E update(E entity);

	<E> void remove(E entity);

	<T> void removeAll(Class<T> target);

	<T> void removeByFilter(Class<T> target, final Filter filter);

}
