/*
 * Wraps a local Cloudant Sync DocumentStore and, when a remote URL is given, a pull replicator
 * that copies a remote database into it. Reads and Cloudant Query lookups are returned as Maps or
 * Lists built from document bodies, with each document's id added under "id". With a remote URL,
 * this object subscribes to the replicator's and the database's event buses. Document create,
 * update and delete events collect the "typ" values into changedTypes, and on completion those
 * types are dispatched to the JavaScript layer, the state LiveData moves to SYNCHRONIZED and the
 * optional latch is counted down. synchronizeData starts a run on a background thread, and clear
 * stops replication and closes the store.
 */
package de.pelrivo.webapp.library.datasources;

import android.net.Uri;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.cloudant.sync.documentstore.Attachment;
import com.cloudant.sync.documentstore.DocumentBody;
import com.cloudant.sync.documentstore.DocumentNotFoundException;
import com.cloudant.sync.documentstore.DocumentRevision;
import com.cloudant.sync.documentstore.DocumentStore;
import com.cloudant.sync.documentstore.DocumentStoreException;
import com.cloudant.sync.documentstore.DocumentStoreNotOpenedException;
import com.cloudant.sync.event.Subscribe;
import com.cloudant.sync.event.notifications.DocumentCreated;
import com.cloudant.sync.event.notifications.DocumentDeleted;
import com.cloudant.sync.event.notifications.DocumentUpdated;
import com.cloudant.sync.event.notifications.ReplicationCompleted;
import com.cloudant.sync.event.notifications.ReplicationErrored;
import com.cloudant.sync.internal.documentstore.DatabaseImpl;
import com.cloudant.sync.internal.documentstore.DocumentRevisionTree;
import com.cloudant.sync.internal.documentstore.InternalDocumentRevision;
import com.cloudant.sync.query.FieldSort;
import com.cloudant.sync.query.QueryException;
import com.cloudant.sync.query.QueryResult;
import com.cloudant.sync.replication.Replicator;
import com.cloudant.sync.replication.ReplicatorBuilder;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncDocumentStore
{
	public static final String TAG = "DocumentStoreSource";
	/**
	 * Stays null when the store cannot be opened; isAvailable reports that case.
	 */
	private DocumentStore documentStore = null;
	private Replicator pullReplicator = null;
	// document types changed since the current sync was started
	private ArrayList changedTypes = new ArrayList();
	/**
	 * Seconds since the epoch at the last completed replication; 0 until the first completion.
	 */
	private long lastSyncTimestamp = 0;
	/**
	 * Kept so resetPullReplicator can build a new replicator for the same source; null without a
	 * remote URL or when the URL failed to parse.
	 */
	private final URI remoteUri;
	/**
	 * Has no value until postState is first called, so the local-only constructor leaves getValue
	 * returning null.
	 */
	private final MutableLiveData<State> state = new MutableLiveData<>();
	/**
	 * Counted down once for each sync outcome: completion, error, or a synchronizeData call made
	 * while a run is already in progress.
	 */
	private final CountDownLatch syncLatch;
//---------------------------------------------------------------------------------------------------------------------
	public SyncDocumentStore(String dbName, File indexDir)
	{
		// Local-only store: no replicator is built and no event subscriptions are made, so the
		// sync callbacks never fire.
		this(null, dbName, indexDir, null);
	}
//---------------------------------------------------------------------------------------------------------------------
	public SyncDocumentStore(String remoteDBUrl, String dbName, File indexDir, CountDownLatch syncLatch)
	{
		try
		{
			// Opens or creates the store in the subdirectory dbName of indexDir; on failure the
			// exception is swallowed and documentStore stays null.
			documentStore = DocumentStore.getInstance(new File(indexDir, dbName));
		}
		catch(DocumentStoreNotOpenedException ignored)
		{
		}

		this.syncLatch = syncLatch;

		if(StringUtils.isNotEmpty(remoteDBUrl))
		{
			postState(State.NONE);

			// The final remoteUri must be assigned exactly once on every path, hence this local
			// that may remain null after a parse failure.
			URI syncUri = null;
			try
			{
				syncUri = new URI(remoteDBUrl);
			}
			catch(URISyntaxException e)
			{
				e.printStackTrace();
			}
			remoteUri = syncUri;

			pullReplicator = ReplicatorBuilder.pull().to(documentStore).from(syncUri).build();
			// Registering on the replicator's bus routes ReplicationCompleted and
			// ReplicationErrored to the @Subscribe methods complete and error.
			pullReplicator.getEventBus().register(this);

			// The database bus reports every local write, including the ones the replicator makes,
			// to the three onDocument handlers.
			documentStore.database().getEventBus().register(this);
		}
		else
		{
			remoteUri = null;
		}
	}
//---------------------------------------------------------------------------------------------------------------------
	private void postState(State state)
	{
		try
		{
			// LiveData.setValue is allowed only on the main thread; postValue from other threads
			// defers delivery, so getValue may briefly still return the old state.
			if(Looper.myLooper() == Looper.getMainLooper())
			{
				this.state.setValue(state);
			}
			else
			{
				this.state.postValue(state);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
//---------------------------------------------------------------------------------------------------------------------
	public void cancelSynchronize()
	{
		// State goes to IDLE at once, before the replicator is asked to stop.
		postState(State.IDLE);

		if(pullReplicator != null)
		{
			pullReplicator.stop();
		}
	}
//---------------------------------------------------------------------------------------------------------------------
	public void clear()
	{
		// Uses the same monitor as the sync thread in synchronizeData, so the replicator cannot be
		// nulled between that thread's null check and its start call.
		synchronized(this)
		{
			if(pullReplicator != null)
			{
				// Unregistering first keeps later replication events from reaching complete or
				// error on this object.
				pullReplicator.getEventBus().unregister(this);
				pullReplicator.stop();
				pullReplicator = null;
			}
		}
		// The store is closed outside the lock; after this, every read method needs a new
		// instance.
		if(documentStore != null)
		{
			documentStore.close();
			documentStore = null;
		}
	}
//---------------------------------------------------------------------------------------------------------------------
	@Subscribe
	public void complete(ReplicationCompleted replicationCompleted)
	{
		// postValue works from any thread; observers see SYNCHRONIZED once the main thread handles
		// it.
		state.postValue(State.SYNCHRONIZED);

		// Milliseconds become whole seconds, for example 12345678 ms gives 12345.
		this.lastSyncTimestamp = System.currentTimeMillis() / 1000;

		boolean isReloadBaseLayout = false;
		// Each collected type is sent to dispatchDataChangedFunction, except "ReloadBaseLayout"
		// (any case), which only sets a flag; for ["news", "reloadbaselayout"] only "news" is
		// dispatched and a web view reload follows. Without a dispatcher nothing is dispatched and
		// the flag is not set either.
		if(changedTypes != null && changedTypes.size() != 0)
		{
			for(String typeName : (ArrayList<String>) changedTypes)
			{
				if(JavaScriptDispatcher.getInstance() != null)
				{
					if(StringUtils.equalsIgnoreCase(typeName, "ReloadBaseLayout"))
					{
						isReloadBaseLayout = true;
						continue;
					}

					JavaScriptDispatcher.getInstance().dispatchDataChangedFunction(typeName);
				}
			}
		}

		if(JavaScriptDispatcher.getInstance() != null)
		{
			JavaScriptDispatcher.getInstance().dispatchOnSyncSuccessfulFunction();
		}

		// Starts an empty list for the next run; synchronizeData also resets it before starting.
		changedTypes = new ArrayList();

		if(isReloadBaseLayout && DocumentStoreManager.isAvailable())
		{
			DocumentStoreManager.sendWebViewReloadMessage();
			DocumentStoreManager.hideAllAdMobBanners();
		}

		// Waiters are released before the query indexes are refreshed below.
		if(syncLatch != null)
		{
			syncLatch.countDown();
		}

		try
		{
			// Updates the query indexes with the documents just pulled, so later find calls see
			// them.
			documentStore.query().refreshAllIndexes();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
//---------------------------------------------------------------------------------------------------------------------
	public void countDown()
	{
		// Lets callers release waiters on the latch when no replication outcome will do so.
		if(syncLatch != null)
		{
			syncLatch.countDown();
		}
	}
//---------------------------------------------------------------------------------------------------------------------
	@Subscribe
	public void error(ReplicationErrored replicationErrored)
	{
		// A failed run still counts the latch down, so waiters are released on success and on
		// failure alike.
		state.postValue(State.SYNC_FAILED);

		if(syncLatch != null)
		{
			syncLatch.countDown();
		}
	}
//---------------------------------------------------------------------------------------------------------------------
	public Attachment getAttachmentFromDoc(String attachmentUrl)
	{
		// The document id comes from the URL, and the attachment name is the URL's last path
		// segment, for example "logo.png" for a URL ending in "/logo.png".
		String docId = Utils.getDocIdFromAssetsUrl(attachmentUrl);
		DocumentRevision documentRevision = null;
		// Read failures are caught and discarded, leaving documentRevision null, which makes the
		// method return null.
		try
		{
			documentRevision = documentStore.database().read(docId);
		}
		catch(DocumentNotFoundException e)
		{
			e.getMessage();
		}
		catch(DocumentStoreException e)
		{
			e.getMessage();
		}

		Uri url = Uri.parse(attachmentUrl);
		String attachmentFileName = url.getLastPathSegment();

		if(StringUtils.isEmpty(attachmentFileName))
		{
			return null;
		}

		if(documentRevision == null)
		{
			return null;
		}

		Map<String, Attachment> attachments = documentRevision.getAttachments();
		// Null when the document has no attachment with that name.
		return attachments.get(attachmentFileName);
	}
//---------------------------------------------------------------------------------------------------------------------
	public List<Map<String, Object>> getConfig(String configKey)
	{
		// Matches documents whose "k" field equals configKey; the result is null when none match.
		Map<String, Object> selector = new HashMap<>();
		selector.put("k", configKey);

		return queryDataAndReturnList(selector);
	}
//---------------------------------------------------------------------------------------------------------------------
	public Map<String, Object> getData(String typ, long skip, long limit, ArrayList<Map<String, Object>>sorts)
	{
		Map<String, Object> selector = new HashMap<>();

		// An empty or null type returns null without running a query.
		if(StringUtils.isNotEmpty(typ))
		{
			selector.put("typ", typ);

			return queryData(selector, skip, limit, sorts);
		}

		return null;
	}
//---------------------------------------------------------------------------------------------------------------------
	public Map<String, Object> getDoc(String docId)
	{
		DocumentRevision documentRevision = null;
		try
		{
			documentRevision = documentStore.database().read(docId);
		}
		catch(DocumentNotFoundException e)
		{
			e.getMessage();
		}
		catch(DocumentStoreException e)
		{
			e.getMessage();
		}

		JSONObject rootJSONObj = new JSONObject();

		if(documentRevision != null)
		{
			try
			{
				// The raw body bytes are decoded as UTF-8 JSON; "id" is added only to a non-empty
				// body and replaces any "id" field already in it.
				rootJSONObj = new JSONObject(new String(documentRevision.getBody().asBytes(), StandardCharsets.UTF_8));
				if(rootJSONObj.length() > 0)
				{
					rootJSONObj.put("id", docId);
				}
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}

			// An empty body or a parse failure yields null instead of an empty map.
			if(rootJSONObj.length() > 0)
			{
				return JSONUtils.JSONToMap(rootJSONObj.toString());
			}
		}

		return null;
	}
//---------------------------------------------------------------------------------------------------------------------
	public Map<String, Object> getDocs(List<String> docIds)
	{
		if(docIds != null && docIds.size() > 0)
		{
			JSONArray rootJSONArray = new JSONArray();

			// Output order follows docIds; ids that fail to read are skipped.
			for(String docId : docIds)
			{
				DocumentRevision documentRevision = null;
				try
				{
					documentRevision = documentStore.database().read(docId);
				}
				catch(DocumentNotFoundException e)
				{
					e.getMessage();
				}
				catch(DocumentStoreException e)
				{
					e.getMessage();
				}

				if(documentRevision != null)
				{
					if(documentRevision.getBody() != null)
					{
						try
						{
							// A body that parses to an empty object is still added to the array as
							// {} without an "id".
							JSONObject rootJSONObj = new JSONObject(new String(documentRevision.getBody().asBytes(), StandardCharsets.UTF_8));
							if(rootJSONObj.length() > 0)
							{
								rootJSONObj.put("id", documentRevision.getId());
							}

							rootJSONArray.put(rootJSONObj);
						}
						catch(JSONException e)
						{
							e.printStackTrace();
						}
					}
				}
			}

			if(rootJSONArray.length() > 0)
			{
				JSONObject dataObject = new JSONObject();
				try
				{
					// Wrapped as {"data": [...]} to match the shape returned by queryData; null
					// when the array stayed empty.
					dataObject.put("data", rootJSONArray);
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}

				return JSONUtils.JSONToMap(dataObject.toString());
			}
		}

		return null;
	}
//---------------------------------------------------------------------------------------------------------------------
	public String getDocumentData(String assetsPath)
	{
		// Maps an assets path to a document id and returns that document's "data" field.
		return getDocumentDataFromDocId(Utils.convertUrlToDocId(assetsPath));
	}
//---------------------------------------------------------------------------------------------------------------------
	public String getDocumentDataFromDocId(String docId)
	{
		DocumentRevision documentRevision = null;
		try
		{
			documentRevision = documentStore.database().read(docId);
		}
		catch(DocumentNotFoundException e)
		{
			e.getMessage();
		}
		catch(DocumentStoreException e)
		{
			e.getMessage();
		}

		if(documentRevision != null)
		{
			// Returns the string in the body's "data" field, or null when the document or a
			// non-empty value is missing.
			Map docMap = documentRevision.getBody().asMap();
			String data = (String) docMap.get("data");

			if(StringUtils.isNotEmpty(data))
			{
				return data;
			}
		}

		return null;
	}
//---------------------------------------------------------------------------------------------------------------------
	public DocumentStore getDocumentStore()
	{
		return documentStore;
	}
//---------------------------------------------------------------------------------------------------------------------
	public long getLastSyncTS()
	{
		return lastSyncTimestamp;
	}
//---------------------------------------------------------------------------------------------------------------------
	public Replicator getPullReplicator()
	{
		return pullReplicator;
	}
//---------------------------------------------------------------------------------------------------------------------
	public Replicator.State getPullReplicatorState()
	{
		// With no replicator the state is reported as ERROR rather than null.
		if(pullReplicator != null)
		{
			return pullReplicator.getState();
		}

		return Replicator.State.ERROR;
	}
//---------------------------------------------------------------------------------------------------------------------
	public LiveData<State> getState()
	{
		return state;
	}
//---------------------------------------------------------------------------------------------------------------------
	public boolean isAvailable()
	{
		return documentStore != null && documentStore.database() != null && documentStore.query() != null;
	}
//---------------------------------------------------------------------------------------------------------------------
	public boolean isSyncCompleted()
	{
		// Uses the replicator's own state, not the state LiveData.
		return pullReplicator != null && pullReplicator.getState() == Replicator.State.COMPLETE;
	}
//---------------------------------------------------------------------------------------------------------------------
	public boolean isSyncing()
	{
		// Reads the LiveData directly, so a state posted from another thread and not yet delivered
		// is not seen.
		return state.getValue() == State.SYNCHRONIZING;
	}
//---------------------------------------------------------------------------------------------------------------------
	@Subscribe
	public void onDocumentCreated(DocumentCreated event)
	{
		DocumentBody documentBody = event.newDocument.getBody();

		// Only a String "typ" is recorded; a missing or non-string value is ignored.
		Object typeName = (Object) documentBody.asMap().get("typ");

		boolean isString = typeName instanceof String;

		if(isString)
		{
			// The contains check keeps each type at most once per run.
			if(!changedTypes.contains(typeName))
			{
				changedTypes.add(String.valueOf(typeName));
			}
		}

		if(isString)
		{
			// A created "config" document (any case) reloads the base configuration and notifies
			// the application's tracker.
			if(StringUtils.equalsIgnoreCase((String) typeName, "config"))
			{
				DocumentStoreManager.loadBaseConfigDocument();

				Application.getInstance().getQuantyooTracker().onBaseConfigDocUpdated();
			}
		}

	}
//---------------------------------------------------------------------------------------------------------------------
	@Subscribe
	public void onDocumentDeleted(DocumentDeleted event)
	{
		// The type is taken from the revision before the deletion; deleting a "config" document
		// does not reload the configuration.
		DocumentBody documentBody = event.prevDocument.getBody();

		Object typeName = (Object) documentBody.asMap().get("typ");

		boolean isString = typeName instanceof String;

		if(isString)
		{
			if(!changedTypes.contains(typeName))
			{
				changedTypes.add(String.valueOf(typeName));
			}
		}
	}
//---------------------------------------------------------------------------------------------------------------------
	@Subscribe
	public void onDocumentUpdated(DocumentUpdated event)
	{
		DocumentBody documentBody = event.newDocument.getBody();

		Object typeName = (Object) documentBody.asMap().get("typ");
		// A deletion pulled from the server has an empty body; its type is in the revision it replaced.
		if(typeName == null && event.newDocument.isDeleted())
		{
			// Walks the revision tree: finds the node of the new revision, takes its parent's
			// sequence, and loads that revision, which holds the type.
			DocumentRevisionTree tree = ((DatabaseImpl) documentStore.database()).getAllRevisionsOfDocument(event.newDocument.getId());
			InternalDocumentRevision replaced = tree.bySequence(tree.lookup(event.newDocument.getId(), event.newDocument.getRevision()).getParent());
			if(replaced != null)
			{
				typeName = replaced.getBody().asMap().get("typ");
			}
		}

		boolean isString = typeName instanceof String;

		if(isString)
		{
			if(!changedTypes.contains(typeName))
			{
				changedTypes.add(String.valueOf(typeName));
			}
		}

		if(isString)
		{
			// An updated "config" document, including a deletion pulled from the server whose type
			// was recovered above, reloads the configuration.
			if(StringUtils.equalsIgnoreCase((String) typeName, "config"))
			{
				DocumentStoreManager.loadBaseConfigDocument();

				Application.getInstance().getQuantyooTracker().onBaseConfigDocUpdated();
			}
		}

	}
//---------------------------------------------------------------------------------------------------------------------
	public Map<String, Object> queryData(Map<String, Object> selector)
	{
		// No skip, a limit of 0 and no sort are passed on to the full overload.
		return queryData(selector, 0, 0, null);
	}
//---------------------------------------------------------------------------------------------------------------------
	public Map<String, Object> queryData(Map<String, Object> selector, long skip, long limit, List<Map<String, Object>> sorts)
	{
		List<FieldSort> sortDescriptors = null;
		List<FieldSort> indexSortDescriptors = null;

		if(sorts != null && sorts.size() > 0)
		{
			sortDescriptors = new ArrayList<>();
			indexSortDescriptors = new ArrayList<>();

			// Each sort map pairs field names with "DESC" or anything else for ascending;
			// [{"date":"DESC"},{"title":"ASC"}] sorts date descending and then title ascending.
			for(Map<String, Object> sortItem : sorts)
			{
				for(String sortField : sortItem.keySet())
				{
					String direction = (String) sortItem.get(sortField);

					if(StringUtils.equalsIgnoreCase("DESC", direction))
					{
						sortDescriptors.add(new FieldSort(sortField, FieldSort.Direction.DESCENDING));
					}
					else
					{
						sortDescriptors.add(new FieldSort(sortField, FieldSort.Direction.ASCENDING));
					}

					// The index always lists its fields ascending, whatever direction the query
					// sorts in.
					indexSortDescriptors.add(new FieldSort(sortField, FieldSort.Direction.ASCENDING));
				}
			}
		}

		if(indexSortDescriptors != null && indexSortDescriptors.size() > 0)
		{
			try
			{
				StringBuilder indexName = new StringBuilder();

				for(FieldSort fieldSort : indexSortDescriptors)
				{
					indexName.append(fieldSort.field);
					indexName.append("_");
				}

				// Drops the trailing underscore, so fields date and title give the index name
				// "date_title".
				indexName.delete(indexName.length() - 1, indexName.length());

				// An index is requested on every sorted query; a QueryException here is printed
				// and the query still runs.
				documentStore.query().createJsonIndex(indexSortDescriptors, indexName.toString());
			}
			catch(QueryException e)
			{
				e.printStackTrace();
			}
		}

		QueryResult queryResult = null;
		try
		{
			// A null fields list returns whole bodies; any failure leads to a null result.
			queryResult = documentStore.query().find(selector, skip, limit, null, sortDescriptors);
		}
		catch(QueryException e)
		{
			e.printStackTrace();
		}

		if(queryResult == null)
		{
			return null;
		}

		JSONArray rootJSONArray = new JSONArray();

		Iterator<DocumentRevision> revisionIterator = queryResult.iterator();

		while(revisionIterator.hasNext())
		{
			DocumentRevision dr = revisionIterator.next();

			Map<String, Object> rootDocMap = dr.getBody().asMap();

			if(rootDocMap != null && rootDocMap.size() > 0)
			{
				// The id is written into the body map before it is turned into JSON, so it
				// replaces any "id" field in the body.
				rootDocMap.put("id", dr.getId());

				try
				{
					JSONObject rootJSONObj = new JSONObject(JSONUtils.docBodyMapToJSON(rootDocMap));
					rootJSONArray.put(rootJSONObj);
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
			}
		}

		if(rootJSONArray.length() > 0)
		{
			JSONObject dataObject = new JSONObject();
			try
			{
				dataObject.put("data", rootJSONArray);
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}

			// Returns {"data": [...]} converted to a Map, or null when no document had a non-empty
			// body.
			return JSONUtils.JSONToMap(dataObject.toString());
		}

		return null;
	}
//---------------------------------------------------------------------------------------------------------------------
	public List<Map<String, Object>> queryDataAndReturnList(Map<String, Object> selector)
	{
		QueryResult queryResult = null;
		try
		{
			queryResult = documentStore.query().find(selector);
		}
		catch(QueryException e)
		{
			e.printStackTrace();
		}

		if(queryResult == null)
		{
			return null;
		}

		List<Map<String, Object>> rootList = new ArrayList<>();

		Iterator<DocumentRevision> revisionIterator = queryResult.iterator();

		while(revisionIterator.hasNext())
		{
			DocumentRevision dr = revisionIterator.next();
			Map<String, Object> rootDocMap = dr.getBody().asMap();

			if(rootDocMap != null && rootDocMap.size() > 0)
			{
				rootDocMap.put("id", dr.getId());

				rootList.add(rootDocMap);
			}
		}

		if(rootList.size() > 0)
		{
			return rootList;
		}

		return null;
	}
//---------------------------------------------------------------------------------------------------------------------
	public void resetPullReplicator()
	{
		if(pullReplicator != null)
		{
			// The old replicator is only unregistered, so its events no longer change this
			// object's state.
			pullReplicator.getEventBus().unregister(this);
		}

		// Builds a new pull replicator from the URI kept at construction and registers for its
		// events.
		pullReplicator = ReplicatorBuilder.pull().to(documentStore).from(remoteUri).build();
		pullReplicator.getEventBus().register(this);

		// IDLE marks the new replicator as ready for synchronizeData.
		postState(State.IDLE);
	}
//---------------------------------------------------------------------------------------------------------------------
	public void resetState()
	{
		// Returns the state to NONE, the value set when a remote store is constructed.
		postState(State.NONE);
	}
//---------------------------------------------------------------------------------------------------------------------
	public void synchronizeData()
	{
		// A call during a run does not start a second replicator; it only counts the latch down,
		// so a waiter is not left blocked.
		if(state.getValue() != State.SYNCHRONIZING)
		{
			// Set before the thread starts, so a second call on the main thread sees SYNCHRONIZING
			// at once.
			postState(State.SYNCHRONIZING);

			Thread syncThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					synchronized(SyncDocumentStore.this)
					{
						// Clears changedTypes under the lock just before starting, so complete
						// dispatches only the types changed in this run.
						changedTypes = new ArrayList();

						if(pullReplicator != null)
						{
							pullReplicator.start();
						}
					}
				}
			});
			syncThread.start();
		}
		else
		{
			if(syncLatch != null)
			{
				syncLatch.countDown();
			}
		}
	}
//---------------------------------------------------------------------------------------------------------------------
	public enum State
	{
		/**
		 * Set on remote construction and by resetState; SYNCHRONIZING is set by synchronizeData
		 * and the last two states by the replication events.
		 */
		NONE,
		IDLE,
		SYNCHRONIZING,
		SYNCHRONIZED,
		SYNC_FAILED,
	}
}
