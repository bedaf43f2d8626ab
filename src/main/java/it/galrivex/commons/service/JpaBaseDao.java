/*
 * Implements the generic DAO by turning an entity class and an optional Filter into JPQL strings
 * through FilterUtil and running them with the Spring JpaTemplate inherited from JpaDaoSupport, so
 * the template must be configured before any call. Queries that bind parameters, need a single
 * result, page or bulk-delete run inside a JpaCallback with the EntityManager; plain finds and
 * entity writes use the template's helpers. Counting and list finders turn a JpaSystemException
 * recognized as a too-many-results condition into TooManyResultsException and rethrow any other.
 * Each operation logs its target or entity and, for queries, the query string.
 */
package it.galrivex.commons.service;

import it.galrivex.commons.service.exception.TooManyResultsException;
import it.galrivex.commons.service.filter.Filter;
import it.galrivex.commons.service.filter.FilterUtil;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.orm.jpa.JpaCallback;
import org.springframework.orm.jpa.JpaSystemException;
import org.springframework.orm.jpa.support.JpaDaoSupport;

public class JpaBaseDao extends JpaDaoSupport implements BaseDao {

	private static Logger log = LoggerFactory.getLogger(JpaBaseDao.class);

	public <T> long countAll(final Class<T> target)
			throws TooManyResultsException {
		log.debug("countAll() - target: [{}]", target.getName());
		Long count = null;
		try {
			// The count query yields a single Long, which is unboxed into the long result on
			// return.
			count = (Long) super.getJpaTemplate().execute(new JpaCallback() {
				public Object doInJpa(EntityManager em)
						throws PersistenceException {
					String queryString = FilterUtil.getQueryCountAll(target);
					log.info("countAll() - query: [{}]", queryString);
					Query query = em.createQuery(queryString);
					return query.getSingleResult();
				}
			});
		} catch (JpaSystemException e) {
			// Only the too-many-results case becomes the checked exception; any other system error
			// propagates unchanged to the caller.
			if (TooManyResultsException.isTooManyResultsException(e)){
				log.warn("countAll() - La ricerca ha restituito troppi risultati");
				throw new TooManyResultsException();
			}
			throw e;
		}
		
		return count;
	}

	public <T> long countByFilter(final Class<T> target, final Filter filter)
			throws TooManyResultsException {
		log.debug("countByFilter() - target: [{}]", target.getName());
		Long count = null;
		try {
			count = (Long) super.getJpaTemplate().execute(new JpaCallback() {
				public Object doInJpa(EntityManager em)
						throws PersistenceException {
					String queryString = FilterUtil.getQueryCountByFilter(
							target, filter);
					log.info("countByFilter() - query: [{}], params: [{}]",
							queryString, filter.getParams());
					Query query = em.createQuery(queryString);
					// Binds the filter's named parameters to the placeholders in the generated
					// query string before it runs.
					FilterUtil.setQueryParams(query, filter.getParams());
					return query.getSingleResult();
				}
			});
		} catch (JpaSystemException e) {
			if (TooManyResultsException.isTooManyResultsException(e)){
				log.warn("countByFilter() - La ricerca ha restituito troppi risultati");
				throw new TooManyResultsException();
			}
			throw e;
		}
		return count;
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> findAll(Class<T> target) throws TooManyResultsException {
		log.debug("findAll() - target: [{}]", target.getName());
		List<T> results = null;
		try {
			String queryString = FilterUtil.getQueryFindAll(target);
			log.info("findAll() - query: [{}]", queryString);
			// No parameters are bound here, so the find-all query string must be complete on its
			// own.
			results = super.getJpaTemplate().find(queryString);
		} catch (JpaSystemException e) {
			if (TooManyResultsException.isTooManyResultsException(e)){
				log.warn("findAll() - La ricerca ha restituito troppi risultati");
				throw new TooManyResultsException();
			}
			throw e;
		}
		
		return results;
	}

	@SuppressWarnings("unchecked")
	public <T> T findSingleResultByFilter(final Class<T> target,
			final Filter filter) {
		log.debug("findSingleResultByFilter() - target: [{}]", target.getName());
		// No exception translation is done here, so errors from getSingleResult, such as finding
		// no row or more than one, propagate through the template to the caller.
		return (T) super.getJpaTemplate().execute(new JpaCallback() {
			public Object doInJpa(EntityManager em) throws PersistenceException {
				String queryString = FilterUtil.getQueryFindByFilter(target, filter);
				log.info("findSingleResultByFilter() - query: [{}], params: [{}]",
						queryString, filter.getParams());
				Query query = em.createQuery(queryString);
				FilterUtil.setQueryParams(query, filter.getParams());
				return query.getSingleResult();
			}
		});
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> findByFilter(final Class<T> target, final Filter filter)
			throws TooManyResultsException {
		log.debug("findByFilter() - target: [{}]", target.getName());
		List<T> list = null;
		try {
			// Without a pager the template's named-parameter find returns every matching row; with
			// one, the query runs in a callback so the first-result offset and row limit can be
			// applied.
			if (filter.getPagerCondition() == null) {
				String queryString = FilterUtil.getQueryFindByFilter(target,
						filter);
				log.info("findByFilter() - query: [{}], params: [{}]",
						queryString, filter.getParams());
				list = super.getJpaTemplate().findByNamedParams(queryString,
						filter.getParams());
			} else {
				list = (List<T>) super.getJpaTemplate().execute(
						new JpaCallback() {
							public Object doInJpa(EntityManager em)
									throws PersistenceException {

								String queryString = FilterUtil
										.getQueryFindByFilter(target, filter);
								// The three values are packed in an array to feed the logger's
								// varargs form, which fills the three placeholders.
								Object[] paramList = { queryString,
										filter.getParams(),
										filter.getPagerCondition() };
								log.info(
										"findByFilter() - query: [{}], params: [{}], pager: [{}]",
										paramList);
								Query query = em
										.createQuery(FilterUtil
												.getQueryFindByFilter(target,
														filter));
								FilterUtil.setQueryParams(query,
										filter.getParams());
								// setFirstResult is a zero-based offset. For example, start 20
								// with maxResult 10 returns the 21st to 30th rows.
								// A null start or maximum keeps the query's default.
								if (filter.getPagerCondition().getStart() != null) {
									query.setFirstResult(filter.getPagerCondition()
											.getStart());
								}
								if (filter.getPagerCondition().getMaxResult() != null) {
									query.setMaxResults(filter.getPagerCondition()
											.getMaxResult());
								}
								// Only the requested page of matching rows is returned.
								return query.getResultList();
							}
						});
			}	
		} catch (JpaSystemException e) {
			if (TooManyResultsException.isTooManyResultsException(e)){
				log.warn("findByFilter() - La ricerca ha restituito troppi risultati");
				throw new TooManyResultsException();
			}
			throw e;
		}
		
		return list;
	}

	/**
	 * persist makes the passed instance itself managed, so the argument is returned as is rather
	 * than a copy.
	 */
	public <E> E create(E entity) {
		log.info("create() - target: [{}], entity: [{}]", entity.getClass(),
				entity);
		super.getJpaTemplate().persist(entity);
		return entity;
	}

	public <E> E update(E entity) {
		log.info("update() - target: [{}], entity: [{}]", entity.getClass(),
				entity);
		// merge returns a managed copy; further changes must go to the returned object, not the
		// argument, to be tracked.
		return super.getJpaTemplate().merge(entity);
	}

	public <E> void remove(E entity) {
		log.info("remove() - target: [{}], entity: [{}]", entity.getClass(),
				entity);
		// JPA remove only accepts a managed instance, so a detached entity is first merged to get
		// its managed copy.
		entity = super.getJpaTemplate().contains(entity) ? entity
				: super.getJpaTemplate().merge(entity);
		super.getJpaTemplate().remove(entity);
	}

	public <T> void removeAll(final Class<T> target) {
		log.debug("removeAll() - target: [{}]", target.getName());
		super.getJpaTemplate().execute(new JpaCallback() {
			public Object doInJpa(EntityManager em) throws PersistenceException {
				String queryString = FilterUtil.getQueryDeleteAll(target);
				log.info("removeAll() - query: [{}]", queryString);
				Query query = em.createQuery(queryString);
				// A bulk delete bypasses the persistence context, so entities of this class
				// already loaded in it are not removed from it.
				query.executeUpdate();
				return null;
			}
		});
	}

	/**
	 * Works like removeAll but deletes only the rows matching the filter's conditions, with its
	 * parameters bound first.
	 */
	public <T> void removeByFilter(final Class<T> target, final Filter filter) {
		log.debug("removeByFilter() - target: [{}]", target.getName());
		super.getJpaTemplate().execute(new JpaCallback() {
			public Object doInJpa(EntityManager em) throws PersistenceException {
				String queryString = FilterUtil.getQueryDeleteByFilter(target,
						filter);
				log.info("removeByFilter() - query: [{}], params: [{}]",
						queryString, filter.getParams());
				Query query = em.createQuery(queryString);
				FilterUtil.setQueryParams(query, filter.getParams());
				query.executeUpdate();
				return null;
			}
		});
	}
}
