package it.galrivex.pos.stores;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.SimpleJSAP;
import com.martiansoftware.jsap.Switch;

import it.galrivex.commons.util.SpringMainUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

/**
 * Runs a store task for each store in parallel.
 *
 */
public class StoreTaskExecutor implements InitializingBean, DisposableBean, Runnable {

    /**
     * Shared by every instance; tasks run on pool threads, but log4j loggers may be used from
     * several threads.
     */
    protected static final Logger log = Logger.getLogger(StoreTaskExecutor.class);

	/**
	 * Associated DAO. Simulated initially: must be set from the outside of the class.
	 */
	private StoreDAO storeDAO = new FakeStoreDAO();

	/**
	 * Executor that produces the threads in which the single computations run.
	 * You may set this explicitly from the outside. If not set, it will get initialized at startup assuming a simple ThreadPoolExecutor with 
	 * the parameters indicated below.
	 */
	private ExecutorService executorService;

	private int maximumPoolSize = DEFAULT_MAXIMUM_POOL_SIZE;

	/**
	 * Default core pool size. MUST be larger than 0 or the underlying executor does not allow the pool to increase in size !!!!!
	 */
	private static final int DEFAULT_CORE_POOL_SIZE = 4;

	private int corePoolSize = DEFAULT_CORE_POOL_SIZE;

	private Integer queueCapacity;

	private long terminationTimeout = DEFAULT_TERMINATION_TIMEOUT;

	private long singleTerminationTimeout = DEFAULT_SINGLE_TIMEOUT;

	/**
	 * A no-op handler is the default, so the lifecycle callbacks never meet a null handler unless
	 * a caller sets one explicitly.
	 */
	private StoreTaskExecutorLifecycleHandler lifecycleHandler = new NullExecutorLifecycleHandler();

	private Map<String, Object> properties = new LinkedHashMap<>();

	/**
	 * Class of the store task to be created for a given store.
	 */
	private Class<StoreTask> storeTaskClass;

	/**
	 * When <code>true</code> synchronously waits for all results: any error showing
	 * is reported to the <code>StoreTaskExecutorLifecycleMonitor</code> (if one has
	 * been specified). When <code>false</code> the start method of this class
	 * returns immediately.
	 */
	private boolean waitForResults = true;

	/** Default maximum size of the pool. */
	public static final int DEFAULT_MAXIMUM_POOL_SIZE = 20;

	/**
	 * Relative location of this executor's application context with respect to the default configuration location.
	 * This is used by the {@link #main(String[])} method to determine where to find this file.
	 */
	private static final String DEFAULT_APP_CONTEXT_FILE="applicationContext.xml";

	/**
	 * Default position of this store executor's configuration files directory. It is used by the main method to
	 * determine where the applicationContext.xml file is located.
	 */
	private static final String DEFAULT_CONFIG_LOCATION = "cfg/";

	/** Number of seconds that total termination must take (default value). */
	public static final int DEFAULT_TERMINATION_TIMEOUT = 3600;

	/** Default timeout for the single store task completion. */
	public static final int DEFAULT_SINGLE_TIMEOUT = 300;

    /**
     * Name of the Spring bean that represents the <code>StoreTaskExecutor</code>. This is useful to be able to override
     * the name of the bean and still have it configured using the application context. Note that
     * in spite of this feature, it would still be preferable to have a standard way to identify
     * executors (e.g.: do not change the bean's name too often !)
     */
    private static final String DEFAULT_EXECUTOR_BEAN_NAME="executor";

	/**
	 * Name of the <code>executor-bean-name</code> option: when present, this allows to override the
	 * default BEAN name for this store task executor. This is not the id but the bean name of the
	 * <code>StoreTaskExecutor</code> object.
	 */
	private static final String EXECUTOR_BEAN_NAME_OPTION = "executor-bean-name";

	/**
	 * Name of the <code>application-context</code> option: when present, this allows to override the
	 * default application context for this store task executor.
	 */
	private static final String APPLICATION_CONTEXT_OPTION="application-context";

	/**
	 * Name of the <code>log-config</code> option: when present, indicates the position of
	 * the log4j configuration file.
	 */
	private static final String LOG_CONFIG_OPTION="log-config";

	/**
	 * Name of the <code>core-pool-size</code> option: allows to set the core pool size.
	 */
	private static final String CORE_POOL_SIZE_OPTION="core-pool-size";

	/** Name of the '-negozi' option: allows to indicate the list of stores to be processed. */
	private static final String STORES_OPTION="stores";

	/** Name of the '-societa' option: allows to indicate the list of societies to be processed. */
	private static final String SOCIETIES_OPTION = "societies";

	/**
	 * Name of the '-properties' option: allows to specify a list of properties with which to configure the
	 * underlying command execution.
	 */
	private static final String CUSTOM_PROPERTIES_OPTION="properties";

	/**
	 * Name of the option to use for allowing users to override the class used to create new store task objects.
	 */
	private static final String STORE_TASK_OPTION="store-task-class";

	/**
	 * Number of milliseconds after which a thread that would not be needed anymore (i.e.: because it was created to support a temporary
	 * high load) must be killed.
	 */
	private static final int DEFAULT_KEEP_ALIVE_TIME = 1000;

	/**
	 * Name of the parameter that signals whether execution is limited to the
	 * specified list of stores or not.
	 */
	private static final String SPECIFIED_STORE_MODE_NAME = "SPECIFIED_STORE_MODE";

    /**
	 * Parameter that signals that execution is limited to the stores that belong
	 * to the specified list of societies.
	 */
	private static final String SPECIFIED_SOCIETY_MODE_NAME = "SPECIFIED_SOCIETY_MODE";

	/** Indicates that the list of stores indicates the ones NOT to be managed. */
	private static final String EXCLUDED_STORE_MODE_NAME = "EXCLUDED_STORE_MODE";

	/**
	 * Name reserved to the store parameter for each store task (i.e.: the store
	 * object on whose behalf the task is running).
	 */
	public static final String STORE_PARAM_NAME = "STORE";

	/** Name reserved to the execution date parameter. */
	private static final String DATE_PARAM_NAME = "DATE";

	/**
	 * Name assigned to the option that allows to specify a list of stores to be
	 * excluded from the computation.
	 */
	private static final String EXCLUDED_STORES_OPTION = "excludedStores";

	/**
	 * Disables spring usage (and thus not creating an ApplicationContext): no configuration may take place
	 * other than via properties on the command line.
	 */
	private static final String DISABLE_SPRING_OPTION="disable-spring";

    /** <code>true</code> while the executor is running: set after properties are set, reset on shutdown. */
    private volatile boolean active;

    /** <code>true</code> to trigger shutdown right after submitting all tasks to the executor. */
	private boolean shutdownAfterSubmission;

	/**
	 * Program entry point.
	 *
	 * Loads a file system spring application context and then runs the generation on the object
	 * configured for it.
	 *
	 * @param args command line arguments, used to override some of the configuration.
	 */
	public static void main(String[] args) {

	    // Stays null when Spring is disabled; the finally block closes it only if one was created.
	    FileSystemXmlApplicationContext context = null;

		try {

			// Parsing may end the JVM with exit code 1 on bad arguments, on help, or when --run is
			// missing.
			JSAPResult result = parseParameters(args);


            // if this property is defined it is used as a prefix for the application context file name.
            String appName = System.getProperty("app.name");

            // log4j configuration file.
            String logLocation = result.contains(LOG_CONFIG_OPTION) ? result.getString(LOG_CONFIG_OPTION) : SpringMainUtils.DEFAULT_LOG4J_CONFIG_LOCATION;

            // With no -a option and the system property app.name set to "foo", this resolves to
            // "cfg/foo-applicationContext.xml"; without app.name it is
            // "cfg/applicationContext.xml".
            String contextLocation = result.contains(APPLICATION_CONTEXT_OPTION) ?
			        result.getString(APPLICATION_CONTEXT_OPTION) : DEFAULT_CONFIG_LOCATION + (appName != null ? appName + "-" : "") + DEFAULT_APP_CONTEXT_FILE;

            String executorName = result.contains(EXECUTOR_BEAN_NAME_OPTION) ? result.getString(EXECUTOR_BEAN_NAME_OPTION) : DEFAULT_EXECUTOR_BEAN_NAME;

			SpringMainUtils.configureLogging(logLocation);

			final StoreTaskExecutor storeTaskExecutor;

			// check if spring should be disabled.
			boolean directCreation = result.getBoolean(DISABLE_SPRING_OPTION);
			if (!directCreation) {
                log.warn("starting store task executor for context '"+contextLocation+"'");
                context = new FileSystemXmlApplicationContext(contextLocation);
                // The bean is looked up by name and by type, so a bean with the right name but
                // another type fails here.
                storeTaskExecutor = context.getBean(executorName, StoreTaskExecutor.class);
			} else {
                log.warn("creating and starting default executor (driven by command line)");
			    storeTaskExecutor = new StoreTaskExecutor();
			}

			// The thread pool is only built in afterPropertiesSet: on the direct-creation path that
			// runs below, while a pool that the context has already built is resized here.
			if (result.contains(CORE_POOL_SIZE_OPTION)) {
				storeTaskExecutor.setCorePoolSize(result.getInt(CORE_POOL_SIZE_OPTION));
				if (storeTaskExecutor.executorService instanceof ThreadPoolExecutor) {
					((ThreadPoolExecutor) storeTaskExecutor.executorService).setCorePoolSize(storeTaskExecutor.corePoolSize);
				}
			}

			// manage custom properties
			if (result.contains(CUSTOM_PROPERTIES_OPTION)) {
				manageCustomProperties(storeTaskExecutor, result);
			}

			// set a custom store task class.
			if (result.contains(STORE_TASK_OPTION)) {
				String className = result.getString(STORE_TASK_OPTION);
				try {
					// This cast is unchecked. A class that is not a StoreTask is accepted
					// here, and the mismatch only shows when an instance is created and used.
					Class<StoreTask> storeTaskClass = (Class<StoreTask>)Class.forName(className);
					storeTaskExecutor.setStoreTaskClass(storeTaskClass);
				} catch (ClassNotFoundException e) {
					throw new RuntimeException("class not found when creating store task class: " + e.getMessage());
				}
			}

			if (directCreation){
				storeTaskExecutor.afterPropertiesSet();
			}

			// With no store, society or exclusion option, run() loads all active stores; narrowing
			// the scope must be asked for explicitly.
			if (!(result.contains(STORES_OPTION) || result.contains(SOCIETIES_OPTION) || result.contains(EXCLUDED_STORES_OPTION))) {
				// limiting the scope to a set of stores must be an explicit decision.
				storeTaskExecutor.run();
			} else {

			    // -n and -x cannot be combined, because exclusions use a DAO query that does not
			    // take a list of store names.
			    if (result.contains(EXCLUDED_STORES_OPTION) && result.contains(STORES_OPTION)) {
			        // you must choose.
			        System.err.println("Errore: non e' possibile specificare al tempo stesso l'opzione '-n' e l'opzione '-x'. "+
                        "Usare --help per avere informazioni dettagliate sui parametri a riga di comando dell'applicazione.");
                        System.exit(1);
			    }

			    String[] excludedStoreNamesArray = null;
                if (result.contains(EXCLUDED_STORES_OPTION)) {
                    // These mode flags go into the executor's own property map, so every task
                    // receives them along with its other properties.
                    storeTaskExecutor.properties.put(EXCLUDED_STORE_MODE_NAME, Boolean.TRUE);
                    excludedStoreNamesArray = result.getStringArray(EXCLUDED_STORES_OPTION);
                    if (log.isInfoEnabled()) {
                        log.info("excluding stores " + Arrays.asList(excludedStoreNamesArray));
                    }
                }

                String[] storeNamesArray = null;
				if (result.contains(STORES_OPTION)) {
					storeTaskExecutor.properties.put(SPECIFIED_STORE_MODE_NAME, Boolean.TRUE);
					storeNamesArray = result.getStringArray(STORES_OPTION);
                    if (log.isInfoEnabled()) {
                        log.info("limiting execution to stores " + Arrays.asList(storeNamesArray));
                    }
                }

                String[] societiesArray = null;
                if (result.contains(SOCIETIES_OPTION)) {
                    storeTaskExecutor.properties.put(SPECIFIED_SOCIETY_MODE_NAME, Boolean.TRUE);
                    societiesArray = result.getStringArray(SOCIETIES_OPTION);
                    if (log.isInfoEnabled()) {
                        log.info("limiting execution to societies " + Arrays.asList(societiesArray));
                    }
                }

				// Null arrays mean that no filter of that kind was given.
				storeTaskExecutor.executeForStores(storeNamesArray, societiesArray, excludedStoreNamesArray);
			}

			// Without a context nothing else destroys the executor, whose pool threads would keep the JVM alive.
			if (directCreation) {
				storeTaskExecutor.shutdown();
			}
            log.warn("store task executor processing completed");

		} catch (JSAPException e) {
			throw new RuntimeException("unexpected exception when parsing arguments", e);
		} finally {
			if (context != null) {
				if (log.isInfoEnabled()) {
				    log.info("closing application context");
				}
				context.close();
			}
		}

	}

	/**
	 * Executes the task on the specified stores.
	 *
	 * @param storeNamesArray array with store names: if <code>null</code> operation runs on all active stores.
	 * @param excludedStoreNamesArray array with the names of the stores to be excluded, or <code>null</code>.
	 *
	 * @return a <code>Map</code> object where each <code>StoreTask</code> which did not complete successfully
	 *     is associated with the <code>java.lang.Exception</code> which occurred during its computation. Most
	 *     of the times, this is an instance of an <code>ExecutionException</code> whose <code>getCause</code> method
	 *     points to the original cause. This method may return <code>null</code> (i.e.: there were no errors)
	 *     when the <code>waitForResults</code> property is set to <code>false</code>
	 */
	public Map<StoreTask, Exception> executeForStores(String[] storeNamesArray, String[] societiesArray, String[] excludedStoreNamesArray) {

		// Call-site properties are null here, so tasks receive only the executor's own properties
		// plus DATE and STORE.
		return executeForStores(storeNamesArray, societiesArray, excludedStoreNamesArray, null);

	}

	/**
	 * Executes the task on the specified stores.
	 *
	 * @param storeNamesArray array with store names: if <code>null</code> operation runs on all active stores.
	 * @param excludedStoreNamesArray array with the names of the stores to be excluded, or <code>null</code>.
	 * @param properties the properties set by the caller
	 * @return a <code>Map</code> object where each <code>StoreTask</code> which did not complete successfully
	 *     is associated with the <code>java.lang.Exception</code> which occurred during its computation. Most
	 *     of the times, this is an instance of an <code>ExecutionException</code> whose <code>getCause</code> method
	 *     points to the original cause. This method may return <code>null</code> (i.e.: there were no errors)
	 *     when the <code>waitForResults</code> property is set to <code>false</code>
	 */
	public Map<StoreTask, Exception> executeForStores(String[] storeNamesArray, String[] societiesArray, String[] excludedStoreNamesArray, Map<String, Object> properties) {

        // Null arrays stay null, not empty lists, because the DAO is passed null to mean "no
        // filter of this kind".
        List<String> storeNamesList = storeNamesArray != null ? Arrays.asList(storeNamesArray) : null;
        List<String> societiesList = societiesArray != null ? Arrays.asList(societiesArray) : null;
        List<String> excludedStoreNamesList = excludedStoreNamesArray != null ? Arrays.asList(excludedStoreNamesArray) : null;

        if (log.isInfoEnabled()) {
            log.info("running store task executor: stores list: "+storeNamesList+", exclusions: "+excludedStoreNamesList+", societies: "+societiesList);
        }

        List<Store> stores;
        // When exclusions are given, the store names list is never passed to the DAO; only
        // societies and exclusions narrow the set.
        if (excludedStoreNamesList == null) {
            stores = storeDAO.getActiveSupermarkets(societiesList, storeNamesList);
        } else {
            stores = storeDAO.getNonExcludedActiveSupermarkets(societiesList, excludedStoreNamesList);
        }

        return executeForStores(stores, properties);
	}

	/**
	 * Manages custom properties by copying them from the <code>JSAPResult</code> object
	 * to the custom properties of the <code>storeTaskExecutor</code>.
	 *
	 * @param storeTaskExecutor execution engine that will ultimately run all tasks.
	 * @param result the command line arguments information.
	 */
	private static void manageCustomProperties(StoreTaskExecutor storeTaskExecutor, JSAPResult result) {

		// A caller may have set the property map to null through setProperties, so it is recreated
		// before values are added.
		if (storeTaskExecutor.properties == null) {
			storeTaskExecutor.properties = new LinkedHashMap<>();
		}
		String[] customPropertiesArray = result.getStringArray(CUSTOM_PROPERTIES_OPTION);
		for (String s : customPropertiesArray) {

			// The split happens at the first '=' only, so "A=b=c" gives name "A" and value "b=c".
			// An entry without '=' gets a null value. Entries are separated by ';' through the
			// option's list separator.
			int index = s.indexOf('=');
			String propertyName, propertyValue;
			if (index >= 0){
				propertyName = s.substring(0, index);
				propertyValue = s.substring(index+1);
			} else {
				propertyName = s;
				propertyValue = null;
			}
			// A repeated name overwrites the earlier value, and LinkedHashMap keeps the order in
			// which names were first inserted.
			storeTaskExecutor.properties.put(propertyName, propertyValue);
		}
	}

	/**
	 * Parses command line parameters and returns an object that allows access to them.
	 *
	 * @param args parameters as passed on the command line.
	 * @return a JSAP result object that allows to get parameter information
	 * @throws JSAPException if there is a problem with arguments
	 */
	protected static JSAPResult parseParameters(String[] args) throws JSAPException {

		Parameter[] parameters = getParametersDefinition();

		SimpleJSAP parser = new SimpleJSAP(
			"store-executor",
			"Questo programma consente di eseguire un certo numero di 'task' su uno o pi\u00f9 negozi.\n" +
			"Pu\u00f2 venire eseguito nella sua configurazione standard (nel qual caso il suo comportamento \u00e8 determinato dai file di configurazione con cui viene rilasciato) o controllato in parte con opzioni da riga di comando. " +
			"In particolare \u00e8 possibile indicare esplicitamente rispetto a quali negozi si deve eseguire.\n" +
			"Esempi:\n" +
			"store-executor -r\n"+
			"Fa partire il processo principale di trattamento.\n" +
			"\n" +
			"store-executor --run\n"+
			"Stessa cosa di cui sopra.\n" +
			"\n" +
			"store-executor --run -n JEN,AGO\n"+
			"Fa partire il processo di trattamento solo per i negozi di Jenner e Masnago.\n" +
			"\n" +
			"store-executor --run -c PROMO_ID=347\n"+
			"Fa partire il processo di trattamento passando il parametro PROMO_ID con valore 347 a tutti i task."
            ,parameters
		);

		JSAPResult result = parser.parse(args);
		// stop if the parser printed any message (errors or help).
		if (parser.messagePrinted()){
			System.exit(1);
		}

		// if user did not choose to run the program, always print help immediately. This is usually the case when
		// the user types the command without any parameter.
		if (!result.getBoolean("run")){
			// show help and stop.
			parser.parse("--help");
			// Parsing "--help" only makes the parser print usage; the exit is what stops the
			// program.
			System.exit(1);
		}

		return result;
	}

	protected static Parameter[] getParametersDefinition() {

		// A list option that may also be repeated: "-n A,B -n C" yields A, B and C.
		FlaggedOption storesOption = new FlaggedOption(STORES_OPTION, JSAP.STRING_PARSER, null, false, 'n', "negozi",
			"la lista dei negozi (separati da una virgola) su cui vanno eseguiti i task registrati nel file di configurazione. "+
			"Se viene omessa, i task vengono eseguiti su tutti i negozi restituiti dal caricatore specificato nella configurazione (potenzialmente tutti), salvo quelli esclusi con l'opzione '-x'.");
		storesOption.setAllowMultipleDeclarations(true);
		storesOption.setList(true);
        storesOption.setListSeparator(',');
		storesOption.setUsageName("negozi");

		List<Parameter> parameters = new ArrayList<Parameter>();

		parameters.add(storesOption);

		parameters.add(new FlaggedOption(CORE_POOL_SIZE_OPTION, JSAP.INTEGER_PARSER, null, false, 't', "threads",
		"numero di thread usati per eseguire i task: da usare solo se esperti. Il default \u00e8 4."));

        parameters.add(new FlaggedOption(APPLICATION_CONTEXT_OPTION, JSAP.STRING_PARSER, null, false, 'a', "application-context",
            "la posizione da cui caricare il file di configurazione di Spring (l'application context): da usare solo se mostruosamente esperti. " +
			"Il default \u00e8 ./cfg/applicationContext.xml."));

        parameters.add(new FlaggedOption(EXECUTOR_BEAN_NAME_OPTION, JSAP.STRING_PARSER, null, false, 'e', "executor",
            "nome dell'executor nell'application context (opzione per esperti). " +
			"Il default \u00e8 'executor'"));

		parameters.add(new FlaggedOption(LOG_CONFIG_OPTION, JSAP.STRING_PARSER, null, false, 'l', "log-config",
			"posizione del file di configurazione del logging (opzione per esperti). " +
			"Il default \u00e8 ./cfg/log4j.properties."));

		FlaggedOption propertiesOption = new FlaggedOption(CUSTOM_PROPERTIES_OPTION, JSAP.STRING_PARSER, null, false, 'p', "properties",
			"propriet\u00e0 opzionali con cui configurare il processo di generazione. " +
			"Formato: nome1=valore1;nome2=valore2;ecc.");
			propertiesOption.setAllowMultipleDeclarations(true);
		propertiesOption.setList(true);
        propertiesOption.setListSeparator(';');
		parameters.add(propertiesOption);

		parameters.add(new Switch("run", 'r', "run",
			"attiva la computazione (\u00e8 necessario: altrimenti il processo non parte)"));

		// societies
		FlaggedOption societiesOption = new FlaggedOption(SOCIETIES_OPTION, JSAP.STRING_PARSER, null, false, 's', "societa",
		"la lista delle societa (separate da una virgola) su cui vanno eseguiti i task registrati nel file di configurazione. " +
		"Se viene omessa, i task vengono eseguiti su tutti i negozi restituiti dal caricatore specificato nella configurazione (potenzialmente tutti).");
		societiesOption.setAllowMultipleDeclarations(true);
		societiesOption.setList(true);
		societiesOption.setListSeparator(',');
		societiesOption.setUsageName("societa");

		parameters.add(societiesOption);

		// exclusions
		FlaggedOption excludedStoresOption = new FlaggedOption(EXCLUDED_STORES_OPTION, JSAP.STRING_PARSER, null, false, 'x', "negozi-esclusi",
		"la lista dei negozi (separati da una virgola) da escludere nell'esecuzione: non va specificata quando si usa l'opzione '-n'.");
		excludedStoresOption.setAllowMultipleDeclarations(true);
		excludedStoresOption.setList(true);
		excludedStoresOption.setListSeparator(',');
			excludedStoresOption.setUsageName("negozi esclusi");

		parameters.add(excludedStoresOption);

		// option for using custom class
		FlaggedOption storeTaskClassOption = new FlaggedOption(STORE_TASK_OPTION, JSAP.STRING_PARSER, null, false, 'c', "store-task-class",
			"il nome di una classe store task da istanziare e lanciare per ogni store. " +
			"Viene preso in considerazione se l'application context non ridefinisce il metodo newStoreTask con un lookup-method (cosa " +
			"che invece dovrebbe succedere nella maggior parte dei casi)");
		parameters.add(storeTaskClassOption);

		parameters.add(new Switch(DISABLE_SPRING_OPTION, 'd', DISABLE_SPRING_OPTION, "does not try to load spring's application context " +
				"and directly instantiates a StoreTaskExecutor object instead"));



		return parameters.toArray(new Parameter[parameters.size()]);
	}

	/**
	 * Executes the task on the specified stores.
	 *
	 * @param storeNamesArray array with store names: the operation is run on all stores for which names are specified (if specified at all). Please note that in this case
	 * the scope can be further limited by the <code>societies</code> and <code>excludedStores</code> properties: hence make sure to pass <code>null</code> if no store name at
	 * all is specified by this array.
	 * @return a <code>Map</code> object where each <code>StoreTask</code> which did not complete successfully
	 *     is associated with the <code>java.lang.Exception</code> which occurred during its computation. Most
	 *     of the times, this is an instance of an <code>ExecutionException</code> whose <code>getCause</code> method
	 *     points to the original cause. This method may return <code>null</code> (i.e.: there were no errors)
	 *     when the <code>waitForResults</code> property is set to <code>false</code>
	 */
	public Map<StoreTask, Exception> executeForStores(String[] storeNamesArray) {
		// The executor's own properties are passed as the call-site map as well; since they are
		// also merged in submitStoreTasks, the same values are simply applied twice.
		return executeForStores(storeNamesArray, null, null, properties);
	}

    /**
     * Runs the executor for all stores.
     *
     */
    public void run() {

        if (log.isInfoEnabled()) {
            log.info("running store task executor: loading active stores");
        }

        List<Store> activeStores = storeDAO.getActiveSupermarkets();

        executeForStores(activeStores, properties);
    }

	/**
	 * Executes the task on the specified stores.
	 *
	 * @param activeStores list of stores.
	 * @param properties general properties that must be set for all tasks: these are only available if specified at the call site, and are in addition to
	 *     any optional properties set at object level.
	 * @return a <code>Map</code> object where each <code>StoreTask</code> which did not complete successfully
	 *     is associated with the <code>java.lang.Exception</code> which occurred during its computation. Most
	 *     of the times, this is an instance of an <code>ExecutionException</code> whose <code>getCause</code> method
	 *     points to the original cause. This method may return <code>null</code> (i.e.: there were no errors)
	 *     when the <code>waitForResults</code> property is set to <code>false</code>
	 */
	public Map<StoreTask, Exception> executeForStores(List<Store> activeStores, Map<String, Object> properties) {

        // Handler failures are logged and swallowed in every on* method, so a faulty handler never
        // stops the run.
        onStartup(activeStores);

		if (log.isInfoEnabled()) {
            log.info("launching '" + activeStores.size() + "' store tasks");
		}

		List<Future> futures = submitStoreTasks(activeStores, properties);

		if (log.isDebugEnabled()) {
			log.debug("store tasks submitted, calling on after submission listener");
		}

        onAfterSubmission(futures);

		// Shutdown blocks for up to terminationTimeout while submitted tasks finish, before any
		// result is collected below. After it, this executor rejects new submissions until
		// afterPropertiesSet runs again.
		if (shutdownAfterSubmission) {
			shutdown();
		}

        Map<StoreTask, Exception> errors = null;
        // When results are not awaited, the method returns null and no per-store success or error
        // callbacks are fired.
        if (waitForResults) {
            errors = waitForResults(activeStores, futures);
        }

        return errors;
    }

    /**
     * This method waits for all submitted tasks to complete their computation, notifying the <code>LifecycleHandler</code> Interface
     * of successes/failures et cetera.
     *
     * @param activeStores list of stores for which to execute tasks
     * @param futures list of futures to wait for (1-1 relationship with the store list above).
     * @return a <code>Map</code> object where each <code>StoreTask</code> which did not complete successfully
     *     is associated with the <code>java.lang.Exception</code> which occurred during its computation. Most
     *     of the times, this is an instance of an <code>ExecutionException</code> whose <code>getCause</code> method
     *     points to the original cause.
     */
    protected Map<StoreTask, Exception> waitForResults(List<Store> activeStores, List<Future> futures) {
        // The map is created only on the first failure, so a null return means every task
        // succeeded.
        Map<StoreTask, Exception> errors = null;
        // Futures are awaited one after the other, in store order. The single timeout counts from
        // the moment waiting starts, not from task start, so a later task may have run much longer
        // than singleTerminationTimeout. For example, with 10 stores and 300s each, this loop can
        // block for up to 3000s.
        for (int i = 0; i < futures.size(); i++) {

            Future future = futures.get(i);
            // Relies on futures and stores having the same order and size, as submitStoreTasks
            // produces them.
            final Store store = activeStores.get(i);
            // Futures built by submitStoreTasks always carry their task. Futures from elsewhere
            // get a fresh, unused task, used only as a key for the error map and for the
            // callbacks.
            StoreTask storeTask = retrieveStoreTask(future);

            Exception error = null;
            try {
                future.get(singleTerminationTimeout, TimeUnit.SECONDS);
                onSingleSuccesfulCompletion(store, storeTask);
            } catch (TimeoutException e) {
                log.error("operation timed out for store '" + store + "' after " + singleTerminationTimeout + "s: cancelling task: " + e.getMessage());
                // Passing true interrupts the running thread; the task stops only if it reacts to
                // interruption.
                future.cancel(true);
                error = e;
            } catch (ExecutionException e) {
                log.error("operation failed for store '" + store + "':" + e.getMessage());
                log.info("exception details follow", e);
                error = e;
            } catch (InterruptedException e) {
                log.error("operation interrupted for store '" + store + "':" + e.getMessage());
                // The interrupt flag is not restored, so the loop goes on waiting for the
                // remaining futures.
                error = e;
            }

            if (error != null) {
                onSingleError(store, storeTask, error);
                if (errors == null) {
                    errors = new LinkedHashMap<StoreTask, Exception>();
                }
                errors.put(storeTask, error);
            }
        }
        return errors;
    }

    /**
     * Event fired when executor is shutting down.
     */
    protected void onShutdown() {
        try {
            lifecycleHandler.onShutdown();
        } catch (Exception e) {
            // we just log the error: no retrying and giving up here.
            log.error("error while notifying shutdown state to lifecycle handler", e);
        }
    }

    /**
     * Signals the failure of a single store task. Note that the execution of the engine is not stopped. Rather, it shall continue until all stores have been reached.
     *
     * @param store store on which task failed to generate data.
     * @param storeTask store task that originated the error.
     * @param e exception the thrown exception. Most of the times, this will be an <code>ExecutionException</code>.
     */
    protected void onSingleError(Store store, StoreTask storeTask, Exception e) {
        try {
            // The wrapped cause of an ExecutionException is passed on; a TimeoutException or
            // InterruptedException usually has no cause, so the exception itself is passed.
            Throwable cause = e.getCause();
            lifecycleHandler.onSingleError(store, storeTask, cause != null ? cause : e );
        } catch (Exception e1) {
            log.error("error while notifying single error '" + e.getCause() + "' on store '"+store+"' to lifecycle handler", e1);
        }
    }

    /**
     * Signals that execution of the store task associated to the specified store has completed successfully.
     *
     * @param store store for which the task completed.
     * @param storeTask store task currently running.
     */
    protected void onSingleSuccesfulCompletion(Store store, StoreTask storeTask) {
        try {
            lifecycleHandler.onSingleSuccessfulCompletion(store, storeTask);
        } catch (Exception e) {
            log.error("error while notifying single successful completion for store '" + store + "'to lifecycle handler", e);
        }
    }

    /**
     * Signals that store tasks have been submitted for execution.
     *
     * @param futures futures monitoring the execution of the code.
     */
    protected void onAfterSubmission(List<Future> futures) {
        try {
            lifecycleHandler.afterSubmission(futures);
        } catch (Exception e) {
            // we just log the error: no retrying and giving up here.
            log.error("error while notifying after submission state to lifecycle handler", e);
        }
    }

    /**
     * Signals that the executor is starting.
     *
     * @param activeStores stores to be handled
     */
    protected void onStartup(List<Store> activeStores) {
        try {
            lifecycleHandler.onStartup(activeStores);
        } catch (Exception e) {
            log.error("error while notifying executor startup to lifecycle handler", e);
        }
    }

    /**
     * Extracts the instance of <code>StoreTask</code> from the specified future, or creates a new object
     * of that class using the default method.
     *
     * @param future the future at hand.
     * @return a store task. If such a task cannot be retrieved from the inside of the specified future, the method of this class
     *     to generate a new store task is called.
     */
    private StoreTask retrieveStoreTask(Future future) {
        StoreTask storeTask;
        if (future instanceof FutureStoreTask) {
            FutureStoreTask fst = (FutureStoreTask)future;
            storeTask = fst.getStoreTask();
        } else {
            storeTask = newStoreTask();
        }
        return storeTask;
    }

    public void destroy() {
		shutdown();
	}

	/**
	 * Shuts down the executor and waits for termination up to the termination timeout. This is usually called
	 * automatically by {@link #destroy()}, but may be called manually.
	 */
	public void shutdown() {

		// Makes shutdown idempotent: it runs only after afterPropertiesSet, and once it completes,
		// later calls (for example destroy after shutdownAfterSubmission) do nothing.
		if (active){
    		try {
    			if (log.isDebugEnabled()) {
    				log.debug("shutting down executor");
    			}
    			executorService.shutdown();
    			if (log.isInfoEnabled()) {
    				log.info("executor shut down: awaiting termination for " + terminationTimeout + "s");
    			}
    			// wait for the running tasks to complete.
    			boolean terminatedInTime = executorService.awaitTermination(terminationTimeout, TimeUnit.SECONDS);
    			if (!terminatedInTime) {
    			    log.warn("executor timed out with respect to set timeout of " + terminationTimeout + "s");
    			}

    			onShutdown();
    			active = false;
    		} catch (InterruptedException e) {
    			throw new RuntimeException("unexpected ");
    		}
		}
	}

    /**
     * <code>FutureTask</code> that keeps a reference to the store task it runs, so that the task can be
     * retrieved back from the future. The task runs with a <code>null</code> result.
     */
    private static class FutureStoreTask<V> extends FutureTask<V>{

        private StoreTask storeTask;

        /**
         * @param storeTask runnable object that actually operates the store task.
         */
        FutureStoreTask(StoreTask storeTask) {
            // Wrapping the task as a Runnable with a null result, so get() returns null on success
            // and throws ExecutionException on failure.
            super(storeTask, null);
            this.storeTask = storeTask;
        }

        /**
         * @return the store task currently associated with this future.
         */
        public StoreTask getStoreTask() {
            return storeTask;
        }
    }

    /**
     * Submits all store tasks to the inner executor service at once: they are waited for later.
     *
     * @param activeStores list of stores on which to execute the store task.
     * @param properties list of properties common to all stores for this run task.
     *
     * @return the result as a list of futures.
     */
    protected List<Future> submitStoreTasks(List<Store> activeStores, Map<String, Object> properties) {

        // One future per store, in the same order as activeStores; waitForResults depends on this.
        List<Future> futures = new ArrayList<Future>(activeStores.size());
        for (Store store : activeStores) {

            // A new task instance is created for each store, so tasks share no instance state
            // apart from property values.
            StoreTask storeTask = newStoreTask();

            storeTask.setStore(store);

            // Each task gets its own map, but the values in it are shared objects.
            Map<String, Object> props = new LinkedHashMap<String, Object>();
            if (!CollectionUtils.isEmpty(properties)) {
                props.putAll(properties);
            }

            // Object-level properties are added after call-site ones, so on a key clash the
            // object-level value wins. DATE and STORE are put last and override both.
            if (!CollectionUtils.isEmpty(this.properties)) {
                props.putAll(this.properties);
            }

            // execution date.
            props.put(DATE_PARAM_NAME, new Date());
            // store is also passed as a parameter.
            props.put(STORE_PARAM_NAME, store);

            storeTask.setProperties(props);

            // run each task on the executor.
            FutureStoreTask futureTask = new FutureStoreTask(storeTask);
            // With a bounded queue, execute throws RejectedExecutionException once all threads are
            // busy and the queue is full. For example, with max 20 and capacity 10, the 31st
            // pending task is rejected.
            executorService.execute(futureTask);
            futures.add(futureTask);
        }
        return futures;
    }

    /**
     * Returns a new store task each time it is called.
     *
     * @return an object of the specialized class that an appication wants to apply.
     * @throws IllegalStateException if this method has not been overriden by wiring it to an actual implementation (using a lookup-method in Spring applications).
     */
    protected StoreTask newStoreTask() {
        if (storeTaskClass != null) {
            try {
                // Requires an accessible no-argument constructor. This is reached only when no
                // lookup-method override replaces this method.
                return storeTaskClass.newInstance();
            } catch (Exception e) {
                throw new RuntimeException("exception when trying to create new instance for class '" + storeTaskClass + "'");
            }
        }
        throw new IllegalStateException("the 'newStoreTask' method must be overridden by wiring it to an actual implementation, or the storeTaskClass"
            + "property must be set (either via property definition or by command line)");
    }

    public void afterPropertiesSet() {

		Assert.notNull(storeDAO, "configuration error: a store DAO must be set into this class for execution");

		// A preconfigured executor is kept as it is; pool size, queue capacity and keep-alive
		// settings then have no effect.
		if (executorService == null) {
			if (log.isDebugEnabled()) {
				log.debug("found null executor at startup, assuming default ThreadPoolExecutor type with core size='" + corePoolSize + "',"
					+ "maximum pool size='" + maximumPoolSize + "', keep alive time=" + DEFAULT_KEEP_ALIVE_TIME + "ms" +
					(queueCapacity != null ? " and default queue capacity of '"+queueCapacity+"'" : ""));
			}
			// ThreadPoolExecutor adds threads beyond the core size only when the queue is full.
			// With the unbounded queue, the pool therefore never exceeds corePoolSize, and
			// maximumPoolSize matters only when queueCapacity is set. A core size of 0 with an
			// unbounded queue leaves the pool at most one thread.
			executorService = new ThreadPoolExecutor(corePoolSize, maximumPoolSize,
				DEFAULT_KEEP_ALIVE_TIME, TimeUnit.MILLISECONDS,

				// bounded queue when a capacity is set, unbounded otherwise.
				queueCapacity != null ? new LinkedBlockingQueue<Runnable>(queueCapacity) : new LinkedBlockingQueue<Runnable>()
			);
		}

		// Set last, so shutdown only acts on an executor that actually exists.
		active = true;
	}

	/**
	 * Overrides the <code>StoreDAO</code> object used to retrieve store data information.
	 * By default, a simulated <code>FakeStoreDAO</code> object is used
	 * if you do not override it.
	 *
	 * @param storeDAO the storeDAO to use
	 */
	public void setStoreDAO(StoreDAO storeDAO) {
		this.storeDAO = storeDAO;
	}

	/**
	 * Sets the executor service. The pool size is assumed to be the same at
	 * application startup and cannot be changed later on.
	 *
	 * @param executorService executor that will do execution and wait all threads to be completed.
	 */
	public void setExecutorService(ExecutorService executorService) {
		this.executorService = executorService;
	}

	public void setMaximumPoolSize(int maximumPoolSize) {
		this.maximumPoolSize = maximumPoolSize;
	}

    /**
     * The primitive overload boxes into the same Integer field as the Integer overload below.
     */
    public void setQueueCapacity(int queueCapacity) {
        this.queueCapacity = queueCapacity;
    }

    /**
     * Sets a timeout, expressed in seconds, for the termination of the whole operation.
     *
     * @param terminationTimeout timeout for termination.
     */
    public void setTerminationTimeout(long terminationTimeout) {
        this.terminationTimeout = terminationTimeout;
    }

    /**
     * Sets a timeout, expressed in seconds, for single store execution. The store task will be cancelled (abruptly) if this timeout expires during
     * task execution.
     *
     * @param singleTerminationTimeout termination timeout for all single store tasks, when each task is awaited for.
     */
    public void setSingleTerminationTimeout(long singleTerminationTimeout) {
        this.singleTerminationTimeout = singleTerminationTimeout;
    }

    /**
     * @param executorLifecycleHandler handler notified of the executor's lifecycle events.
     */
    public void setLifecycleHandler(StoreTaskExecutorLifecycleHandler executorLifecycleHandler) {
        this.lifecycleHandler = executorLifecycleHandler;
    }

	/**
	 * When building the executor Spring way (not by registering an existing one)
	 * actively sets how many core threads are available in the thread pool.
	 * This property is ignored when an executor is set directly.
	 *
	 * WARNING: you MUST set a number larger than 0 or the executor will not allow
	 * the thread pool to increase in size !!!!
	 *
	 * @param corePoolSize core thread pool size.
	 */
	public void setCorePoolSize(int corePoolSize) {

		this.corePoolSize = corePoolSize;
	}

	/**
	 * Passing null restores the unbounded queue, provided this happens before afterPropertiesSet.
	 */
	public void setQueueCapacity(Integer queueCapacity) {
		this.queueCapacity = queueCapacity;
	}

	/**
	 * General properties that must be set for all tasks.
	 * <p>
	 * WARNING: any of these object will become available to all the running
	 * store tasks. Hence it is wise to make sure they are thread-safe !!!!.
	 * </p>
	 *
	 * @param properties properties to be set to all store tasks.
	 */
	public void setProperties(Map<String, Object> properties) {
		// The map is stored by reference and later read during submission; null is tolerated by
		// submitStoreTasks but not by the command-line mode flags.
		this.properties = properties;
	}

	/**
	 * Sets the class that must be used to create StoreTask objects.
	 * Using this method makes sense only if the {@link StoreTaskExecutor#newStoreTask()} method has not been overriden by wiring
	 * the marker lookup method to an actual implementation in the Spring application context.
	 *
	 * @param storeTaskClass class representing the algorithm to be executed.
	 */
	public void setStoreTaskClass(Class<StoreTask> storeTaskClass) {
		this.storeTaskClass = storeTaskClass;
	}

    /**
     * Handler that ignores all lifecycle events; used when none is set.
     */
    private static class NullExecutorLifecycleHandler implements StoreTaskExecutorLifecycleHandler {

        public void onSingleError(Store store, StoreTask storeTask, Throwable t) {
        }

        public void onStartup(List<Store> activeStores) {
        }

        public void afterSubmission(List<Future> futures) {
        }

        public void onShutdown() {
        }

        public void onSingleSuccessfulCompletion(Store store, StoreTask storeTask) {
        }

    }

    /**
     * Set whether or not you want to wait for all the result of every task before sending back
     * a result to the calling thread. When <code>true</code> synchronously waits for all results: any error showing
     * is reported to the <code>StoreTaskExecutorLifecycleMonitor</code> (if one has
     * been specified). When <code>false</code> the start method of this class returns immediately.
     *
     * @param aWaitForResults <code>true</code> requires the executor to wait for the completion of all tasks before giving back the result.
     */
    public void setWaitForResults(boolean aWaitForResults) {
        this.waitForResults = aWaitForResults;
    }

    /**
     * Setting this property to <code>true</code> will force the executor to terminate too after the tasks are submitted. By default there is no shutdown: the process execution
     * is automatically terminated only when using the <code>main</code> method.
     *
     * @param shutdownAfterSubmission <code>true</code> to trigger shutdown right after submitting all tasks to the executor.
     */
    public void setShutdownAfterSubmission(boolean shutdownAfterSubmission) {
        this.shutdownAfterSubmission = shutdownAfterSubmission;
    }
}
