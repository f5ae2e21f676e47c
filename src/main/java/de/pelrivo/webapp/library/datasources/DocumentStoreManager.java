/*
 * Keeps one process-wide instance of Cloudant document stores: a synced file store, an optional
 * copy of it, a synced image store and a local store, plus the base config read from the file
 * store. init builds or reuses the instance, then creates indexes and loads the config; most
 * static accessors go through checkInitialized and throw until init or initLocalDocumentStore has
 * run. Shared state is guarded by a lock on one interned string literal. cleanUp clears the stores
 * and drops the instance, after which init has to run again.
 */
package de.pelrivo.webapp.library.datasources;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.cloudant.sync.query.FieldSort;
import com.cloudant.sync.query.Query;
import com.cloudant.sync.query.QueryException;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.web.webbridge.commands.SubCommandInterface;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Class to manage Cloudant document stores
 */

public class DocumentStoreManager {

	/**
	 * Type codes for syncDataStore; only the file and image codes start a sync there, the config
	 * and local codes match no branch and do nothing.
	 */
	public static int DATA_STORE_TYPE_FILE_DATA = 1;
	public static int DATA_STORE_TYPE_IMAGE_DATA = 2;
	public static int DATA_STORE_TYPE_CONFIG_DATA = 3;
	public static int DATA_STORE_TYPE_LOCAL_DATA = 4;


	/**
	 * Null before init and after cleanUp.
	 */
	private static DocumentStoreManager instance;
	
	private SyncDocumentStore fileDataStore;
	/**
	 * Optional copy that getFileDataStore serves while the main file store syncs; it stays null
	 * when the copy is disabled or dropped.
	 */
	private SyncDocumentStore fileDataStoreCopy;
	private SyncDocumentStore imageDataStore;
	private LocalDocumentStore localDataStore;
	/**
	 * Starts as an all-null config, so readers get null URLs rather than a null config before
	 * loadBaseConfigDocument runs.
	 */
	private AppBaseConfig appBaseConfig = new AppBaseConfig.Builder().build();
	
	/**
	 * Thread that created the instance; init and initLocalDocumentStore reuse the instance only
	 * when they are called again on this thread.
	 */
	private Thread owningThread = null;
	private Handler messageHandler = null;

	private DocumentStoreManager(){
		
	}

	private static void checkInitialized(){
		if (instance == null) {
			throw new UnsupportedOperationException("DocumentStoreManager is not initialized. Call " +
					"DocumentStoreManager.init(Context) first");
		}
	}

	/**
	 * Method to add indexes to Cloudant DB
	 */
	public static void addIndexes(){
		// Java interns string literals, so every block locking on this same literal shares one
		// monitor.
		synchronized ("DocumentStoreManager") {
			checkInitialized();
			// A failed index creation is only printed, so the local index is still attempted and
			// the method does not throw for query errors.
			Query fileDataQuery = instance.fileDataStore.getDocumentStore().query();

			try {
				fileDataQuery.createJsonIndex(Arrays.asList(new FieldSort("typ")), "data_index");
			} catch (QueryException e) {
				e.printStackTrace();
			}

			Query localDataQuery = instance.localDataStore.getDocumentStore().query();

			try {
				localDataQuery.createJsonIndex(Arrays.asList(new FieldSort("k"), new FieldSort("typ")), "local_index");
			} catch (QueryException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Method to cancel the synchronization process
	 */
	public static void cancelSync() {
		synchronized ("DocumentStoreManager") {
			checkInitialized();
			instance.fileDataStore.cancelSynchronize();
			instance.imageDataStore.cancelSynchronize();
			instance.fileDataStore.resetPullReplicator();
			instance.imageDataStore.resetPullReplicator();
		}
	}

	/**
	 * Method to clean the used variables
	 */
	public static void cleanUp() {
		synchronized ("DocumentStoreManager") {
			// A second call finds instance null and does nothing.
			if (null != instance) {
				if (null != instance.fileDataStore) {
					// Each store is cleared only if present, because an instance built by
					// initLocalDocumentStore has no file or image store.
					instance.fileDataStore.clear();
				}

				if (null != instance.imageDataStore) {
					instance.imageDataStore.clear();
				}

				if (null != instance.localDataStore) {
					instance.localDataStore.clear();
				}

				instance.fileDataStore = null;
				instance.fileDataStoreCopy = null;
				instance.imageDataStore = null;
				instance.localDataStore = null;
				instance.messageHandler = null;
				instance.appBaseConfig = new AppBaseConfig.Builder().build();
				instance = null;
			}
		}
	}

	public static AppBaseConfig getAppBaseConfig(){
		synchronized ("DocumentStoreManager") {
			// Returns a fresh all-null config instead of throwing when there is no instance.
			if (null != instance) {
				return instance.appBaseConfig;
			} else {
				return new AppBaseConfig.Builder().build();
			}
		}
	}

	/**
	 * Method to return data file store
	 */
	public static SyncDocumentStore getFileDataStore(){
		synchronized ("DocumentStoreManager") {
			checkInitialized();
			// The copy is served only when all three conditions hold: it exists, the main store is
			// syncing and the copy reports available. For example, a copy that exists while the
			// main store is idle still yields the main store.
			if (instance.fileDataStoreCopy != null && instance.fileDataStore.isSyncing()
					&& instance.fileDataStoreCopy.isAvailable()) {
				return instance.fileDataStoreCopy;
			}
			return instance.fileDataStore;
		}
	}

	/**
	 * Method to return data file store even if it's syncing currently
	 */
	public static SyncDocumentStore getFileDataStoreWithoutCopy() {
		synchronized ("DocumentStoreManager") {
			checkInitialized();
			// Unlike getFileDataStore, this never substitutes the copy.
			return instance.fileDataStore;
		}
	}
	
	/**
	 * Method to return image data file store
	 */
	public static SyncDocumentStore getImageDataStore(){
		synchronized ("DocumentStoreManager") {
			checkInitialized();
			return instance.imageDataStore;
		}
	}
	
	public static DocumentStoreManager getInstance(){
		synchronized ("DocumentStoreManager") {
			return instance;
		}
	}

	public static long getLastSuccessfullSyncTS() {
		synchronized ("DocumentStoreManager") {
			// Returns -1 when there is no instance or no file store, as after
			// initLocalDocumentStore alone.
			if (instance != null && instance.fileDataStore != null) {
				return instance.fileDataStore.getLastSyncTS();
			}
		}
		return -1;
	}
	
	public static LocalDocumentStore getLocalDataStore() {
		synchronized ("DocumentStoreManager") {
			checkInitialized();
			return instance.localDataStore;
		}
	}

	public static void hideAllAdMobBanners() {
		// Does nothing when there is no instance or no handler.
		if (null != instance) {
			if (null != instance.messageHandler) {
				instance.messageHandler.sendEmptyMessage(Constants.ACTION_HIDE_ALL_BANNERS);
			}
		}
	}

	/**
	 * Method to initialize the data store manager
	 */
	public static DocumentStoreManager init(Context context, Handler handler){
		synchronized ("DocumentStoreManager") {
			final DatabaseConfig databaseConfig = Application.getInstance().getDatabaseConfig();
			File cloudantStoreFile = Utils.getCloudantStoreFile(context);
			// Reuse path, taken on the owning thread when both sync stores exist: it resets store
			// state, may add the copy, swaps in the new handler and returns early. Indexes and the
			// base config are therefore not reloaded.
			if (null != instance
					&& instance.owningThread == Thread.currentThread()
					&& null != instance.fileDataStore
					&& null != instance.imageDataStore) {
				//clean sync OKs
				instance.fileDataStore.resetState();
				instance.imageDataStore.resetState();
				
				// An existing copy is replaced by a new one here.
				if (databaseConfig.isFileStoreCopyEnabled()
						&& StringUtils.isNotEmpty(databaseConfig.getFileStoreCopyDBName())) {
					//first time file store copy is enabled - initialize it
					instance.fileDataStoreCopy = new SyncDocumentStore(Constants.DATA_FILES_STORE_NAME_COPY,
							cloudantStoreFile);
				}
				
				instance.messageHandler = handler;
				return instance;
			}

			// Any other instance, from another thread or built by initLocalDocumentStore, is
			// cleared and replaced. cleanUp takes the same lock again, which Java monitors allow
			// for the thread already holding it.
			if (null != instance) {
				//clean up relicts if they are still there from a previous context
				cleanUp();
			}

			instance = new DocumentStoreManager();
			instance.owningThread = Thread.currentThread();
			instance.messageHandler = handler;
			// Only the file and image stores get sync URLs; the copy and the local store are built
			// from a name and the store file alone.
			instance.fileDataStore = new SyncDocumentStore(Application.getResourceHelper().getDataSyncURL(),
					Constants.DATA_FILES_STORE_NAME, cloudantStoreFile, null);
			instance.imageDataStore = new SyncDocumentStore(Application.getResourceHelper().getImageSyncURL(),
					Constants.IMAGES_STORE_NAME, cloudantStoreFile, null);
			if (databaseConfig.isFileStoreCopyEnabled()
					&& StringUtils.isNotEmpty(databaseConfig.getFileStoreCopyDBName())) {
				//first time file store copy is enabled - initialize it
				instance.fileDataStoreCopy = new SyncDocumentStore(Constants.DATA_FILES_STORE_NAME_COPY,
						cloudantStoreFile);
			}
			instance.localDataStore = new LocalDocumentStore(Constants.LOCAL_DATA_STORE_NAME, cloudantStoreFile);
		}

		// Runs after the lock is released. addIndexes takes the lock itself, and
		// loadBaseConfigDocument reads through getFileDataStore, so it may read from the copy
		// while the main store syncs.
		addIndexes();
		loadBaseConfigDocument();
		
		return instance;
	}

	/**
	 * Method to initialize the local document store
	 */
	public static DocumentStoreManager initLocalDocumentStore(Context context) {
		synchronized ("DocumentStoreManager") {
			// Any instance created on this thread is returned as is. Otherwise a new instance
			// holding only a local store takes its place; its file, image and copy stores stay
			// null and its config keeps the empty default.
			if (null != instance && instance.owningThread == Thread.currentThread()) {
				return instance;
			}

			instance = new DocumentStoreManager();
			instance.owningThread = Thread.currentThread();
			instance.localDataStore = new LocalDocumentStore(Constants.LOCAL_DATA_STORE_NAME, Utils.getCloudantStoreFile(context));

			return instance;
		}
	}

	public static boolean isAvailable() {
		synchronized ("DocumentStoreManager") {
			return instance != null;
		}
	}

	/**
	 * Method to load base configuration document
	 */
	public static void loadBaseConfigDocument(){
		if (instance == null) {
			return;
		}
		//noinspection ConstantConditions
		final AppBaseConfig baseCfg = loadAppBaseConfig(getFileDataStore());
		synchronized ("DocumentStoreManager") {
			instance.appBaseConfig = baseCfg;
		}

	}

	/** Load config document from data store **/
	@NonNull
	public static AppBaseConfig loadAppBaseConfig(@NonNull SyncDocumentStore store) {
		// Document keys map to setters as follows: getImgUrl to altImgUrl,
		// playStorePurchaseFeedbackUrl to purchaseNotifyUrl, extPodcastInterfaceUrl to
		// podcastEpisodesUrl, platform to appPlatform and qyPlatformTokenUrl to itself. A missing
		// or empty document yields an all-null config, and an absent key leaves its field null.
		// For example, {platform: "x"} gives appPlatform "x" and hasAltImgUrl() false.
		final Map<String, Object> baseCfg = store.getDoc("baseCfg");
		if (null == baseCfg || baseCfg.isEmpty()) {
			return new AppBaseConfig.Builder().build();
		}

		final AppBaseConfig.Builder appBaseConfig = new AppBaseConfig.Builder();
		if(baseCfg.containsKey("getImgUrl")) {
			appBaseConfig.setAltImgUrl(SubCommandInterface.convertToString(baseCfg.get("getImgUrl")));
		}
		if (baseCfg.containsKey("playStorePurchaseFeedbackUrl")){
			appBaseConfig.setPurchaseNotifyUrl(SubCommandInterface.convertToString
					(baseCfg.get("playStorePurchaseFeedbackUrl")));
		}
		if (baseCfg.containsKey("extPodcastInterfaceUrl")) {
			appBaseConfig.setPodcastEpisodesUrl(SubCommandInterface.convertToString
					(baseCfg.get("extPodcastInterfaceUrl")));
		}
		if (baseCfg.containsKey("platform")) {
			appBaseConfig.setAppPlatform(SubCommandInterface.convertToString(baseCfg.get("platform")));
		}
		if (baseCfg.containsKey("qyPlatformTokenUrl")) {
			appBaseConfig.setQyPlatformTokenUrl(SubCommandInterface
					.convertToString(baseCfg.get("qyPlatformTokenUrl")));
		}
		return appBaseConfig.build();
	}

	/**
	 * Method to drop the reference to the file data store copy
	 */
	public static void nullifyFileStoreCopy(){
		synchronized ("DocumentStoreManager") {
			checkInitialized();
			instance.fileDataStoreCopy = null;
		}
	}

	public static void refreshFileStoreCopy(Context context){
		// The copy is dropped first, so getFileDataStore falls back to the main store while the
		// config refreshes the copy database.
		nullifyFileStoreCopy();
		final DatabaseConfig databaseConfig = Application.getInstance().getDatabaseConfig();
		databaseConfig.refreshFileStoreDBCopy(context);
	}

	public static void sendWebViewReloadMessage() {
		if (null != instance) {
			if (null != instance.messageHandler) {
				instance.messageHandler.sendEmptyMessage(Constants.ACTION_RELOAD_WEBVIEW);
			}
		}
	}
	
	/**
	 * Method to start synchronization task for specific data store type
	 * @param dataStoreType
	 */
	public static void syncDataStore(int dataStoreType){
		checkInitialized();
		if(DATA_STORE_TYPE_FILE_DATA == dataStoreType){
			instance.fileDataStore.synchronizeData();
		} else if(DATA_STORE_TYPE_IMAGE_DATA == dataStoreType){
			instance.imageDataStore.synchronizeData();
		}
	}

	/**
	 * Method to start synchronization task for all data stores
	 */
	public static void syncNow(){
		synchronized ("DocumentStoreManager") {
			checkInitialized();
			instance.fileDataStore.synchronizeData();
			instance.imageDataStore.synchronizeData();
		}
	}


	/**
	 * These instance accessors return this object's fields directly, without the lock or the copy
	 * substitution done by getFileDataStore.
	 */
	public SyncDocumentStore getInstanceFileDataStore() {
		return fileDataStore;
	}
	

	public SyncDocumentStore getInstanceImgDataStore() {
		return imageDataStore;
	}

	/**
	 * Method to reset the pull replicator
	 */
    public void resetPullReplicators() {
    	// Works on the static instance rather than this, and resets both pull replicators as
    	// cancelSync does, but without cancelling the syncs.
    	instance.fileDataStore.resetPullReplicator();
    	instance.imageDataStore.resetPullReplicator();
    }
}
