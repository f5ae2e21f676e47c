/*
 * Wraps a Cloudant Sync DocumentStore so callers can write documents as JSON strings and read them
 * back as maps. Documents are found either by id or with query().find on a field-to-value map.
 * Each returned body map gets the document id added under "id", and multi-document reads are
 * wrapped as {"data": [...]} through JSONUtils. The instance methods share the documentStore
 * field, which the constructor opens and clear() closes and sets to null, so they need the store
 * to be open. Library exceptions are caught and turned into null or false return values instead of
 * being rethrown.
 */
package de.pelrivo.webapp.library.datasources;

import android.content.Context;

import com.cloudant.sync.documentstore.AttachmentException;
import com.cloudant.sync.documentstore.ConflictException;
import com.cloudant.sync.documentstore.DocumentBodyFactory;
import com.cloudant.sync.documentstore.DocumentNotFoundException;
import com.cloudant.sync.documentstore.DocumentRevision;
import com.cloudant.sync.documentstore.DocumentStore;
import com.cloudant.sync.documentstore.DocumentStoreException;
import com.cloudant.sync.documentstore.DocumentStoreNotOpenedException;
import com.cloudant.sync.documentstore.InvalidDocumentException;
import com.cloudant.sync.query.FieldSort;
import com.cloudant.sync.query.QueryException;
import com.cloudant.sync.query.QueryResult;

import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalDocumentStore {

    /**
     * Set by the constructor and reset to null by clear(). It stays null if opening the store
     * failed.
     */
    private DocumentStore documentStore = null;

    /**
     * Opens the store in the folder datastoreDirectory/datastoreName. If getInstance throws
     * DocumentStoreNotOpenedException, the stack trace is printed and documentStore stays null.
     */
    public LocalDocumentStore(String datastoreName, File datastoreDirectory) {
        File file = new File(datastoreDirectory, datastoreName);
        try {
            this.documentStore = DocumentStore.getInstance(file);
        } catch (DocumentStoreNotOpenedException e) {
            if (e.getMessage() != null) {
            }
            e.printStackTrace();
        }

    }
    /**
     * A static helper that does not touch any instance. It opens a store in the
     * Constants.LOCAL_DATA_STORE_NAME folder under Utils.getCloudantStoreFile(context) and returns
     * null when opening fails.
     */
    public static DocumentStore createDocumentStore(Context context){
        File file = new File(Utils.getCloudantStoreFile(context),Constants.LOCAL_DATA_STORE_NAME);
        DocumentStore ds = null;
        try {
            ds = DocumentStore.getInstance(file);
        } catch (DocumentStoreNotOpenedException e) {
            String error = e.getMessage();
        }
        return  ds;
    }
    /**
     * Replaces every document whose keyName field equals keyValue with a single new document. For
     * example, with keyName "k" and keyValue "theme", two matching documents are both deleted and
     * jsonBody is then created with a store-assigned id. Deletes already done before a failing one
     * are not undone.
     */
    public String checkAndInsertData(String jsonBody, String keyName, String keyValue){
        String insertedId = null;
        Map<String, Object> searchParams = new HashMap<>();
        searchParams.put(keyName, keyValue);
        QueryResult results = null;
        try {
            results = documentStore.query().find(searchParams);
            if(results!= null){
                Iterator<DocumentRevision> iterator = results.iterator();
                while (iterator.hasNext()){
                    DocumentRevision revision = iterator.next();
                    documentStore.database().delete(revision);
                }
            }

        } catch (QueryException e) {
            String error = e.getMessage();
            return null;
        } catch (DocumentStoreException e) {
            String error = e.getMessage();
            return null;
        } catch (ConflictException e) {
            String error = e.getMessage();
            return null;
        } catch (DocumentNotFoundException e) {
            String error = e.getMessage();
            return null;
        }

        // The insert runs only when the query and every delete succeeded; otherwise null is
        // returned.
        insertedId = insertData(jsonBody,null);

        return insertedId;

    }
    /**
     * Closes the store and drops the reference, so a second call does nothing. Any exception from
     * close() is swallowed.
     */
    public void clear(){
        try{
            if(documentStore!=null) {
                documentStore.close();
                documentStore = null;
            }
        }catch (Exception e){

            String error = "clear: "+e.getMessage();
        }
    }
    /**
     * Deletes every document whose "k" field equals key. It returns true whenever the query
     * returned a result, even one that matched nothing. It returns false when find returns null or
     * any query or delete throws.
     */
    public boolean delConfig(String key) {
        Map<String, Object> searchParams = new HashMap<>();
        searchParams.put("k", key);
        QueryResult results = null;
        try {
            results = documentStore.query().find(searchParams);
            if(results!= null){
                Iterator<DocumentRevision> iterator = results.iterator();
                while (iterator.hasNext()){
                    DocumentRevision revision = iterator.next();
                    documentStore.database().delete(revision);
                }
            }else{
                return false;
            }
            return true;
        } catch (QueryException e) {
            String error = e.getMessage();
        } catch (DocumentStoreException e) {
            String error = e.getMessage();
        } catch (ConflictException e) {
            String error = e.getMessage();
        } catch (DocumentNotFoundException e) {
            String error = e.getMessage();
        }
        return false;
    }
    /**
     * Reads the current revision first, because delete needs that revision and not just the id. It
     * returns true only when delete hands back a revision, so an unknown id gives false.
     */
    public boolean deleteData(String id){
        DocumentRevision revision = null;
        try {
            DocumentRevision rev = documentStore.database().read(id);
            if(rev!=null)
                revision = documentStore.database().delete(rev);
        } catch (DocumentNotFoundException e) {
            String error = e.getMessage();
        } catch (DocumentStoreException e) {
            String error = e.getMessage();
        } catch (ConflictException e) {
            String error = e.getMessage();
        }
        return revision!=null;
    }
    /**
     * Same lookup on the "k" field as delConfig, but it returns the bodies. The result is null
     * rather than an empty list when nothing matches.
     */
    public  List<Map<String, Object>> getConfig(String key){
        Map<String, Object> searchParams = new HashMap<>();
        searchParams.put("k", key);
        return queryDataAndReturnList(searchParams);
    }
    public Map<String, Object> getData(String datatype, long skip, long limit, ArrayList<Map<String, Object>> sortBy){
        Map<String, Object>
                searchParams = new HashMap<>();
        // An empty or null datatype returns null without querying. Otherwise it filters on the
        // "typ" field and passes paging and sorting through to queryData.
        if(StringUtils.isNotEmpty(datatype)){
            searchParams.put("typ", datatype);
        }else {
            return null;
        }
        return queryData( searchParams, skip, limit, sortBy);
    }
    /**
     * Returns the body map of one document, with "id" set to the requested id. That key overwrites
     * any "id" field stored in the body. A missing document or an empty body gives null.
     */
    public Map<String, Object> getDoc(String id){
        DocumentRevision revision = null;
        try {
            revision = documentStore.database().read(id);
        } catch (DocumentNotFoundException e) {
            String error = e.getMessage();
        } catch (DocumentStoreException e) {
            String error = e.getMessage();
        }
        Map<String, Object> data = null;
        if(revision!=null){
            data = revision.getBody().asMap();
            if(data!=null && data.size()>0){
                data.put("id",id);
            }else{
                data = null;
            }

        }
        return data;
    }
    /**
     * Reads each id on its own and skips ids that are not found. The result is {"data": [...]}
     * converted to a map, or null when ids is null or empty or no document could be read.
     */
    public Map<String, Object> getDocs(List<String> ids){
        Map<String, Object> data = null;
        if(ids!=null && ids.size()>0){
            JSONArray jsonArray = new JSONArray();
            for(String id : ids) {
                DocumentRevision revision = null;
                try {
                    revision = documentStore.database().read(id);
                } catch (DocumentNotFoundException e) {
                    String error = e.getMessage();
                } catch (DocumentStoreException e) {
                    String error = e.getMessage();
                }
                if (revision != null && revision.getBody()!=null) {
                    try {
                        // Parses the body's UTF-8 bytes. A body that fails to parse is left out of
                        // the array.
                        JSONObject jsonObject = new JSONObject(new String(revision.getBody().asBytes(), StandardCharsets.UTF_8));
                        // An empty body is still added, as {}, but without an "id".
                        if(jsonObject.length()>0)
                            jsonObject.put("id",revision.getId());
                        jsonArray.put(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            if(jsonArray.length()>0){
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("data",jsonArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                data =  JSONUtils.JSONToMap(jsonObject.toString());
            }
        }

        return data;
    }
    public DocumentStore getDocumentStore(){
        return documentStore;
    }
    /**
     * An upsert. An empty jsonBody returns null. With a non-empty id, an existing document is
     * updated in place; otherwise a new document is created.
     */
    public String insertData(String jsonBody, String id){

        if(StringUtils.isEmpty(jsonBody))
            return null;
        if(StringUtils.isNotEmpty(id)){
            // An existing document with this id gets the new body as a new revision, so its data
            // is kept if the write fails. A missing document is created below.
            try {
                DocumentRevision existing = documentStore.database().read(id);
                existing.setBody(DocumentBodyFactory.create(jsonBody.getBytes(StandardCharsets.UTF_8)));
                DocumentRevision updatedRevision = documentStore.database().update(existing);
                return updatedRevision == null ? null : updatedRevision.getId();
            } catch (DocumentNotFoundException e) {
                // A missing document is not an error here: control falls through and the document
                // is created below under the given id.
                String error = e.getMessage();
            } catch (AttachmentException e) {
                return null;
            } catch (ConflictException e) {
                return null;
            } catch (DocumentStoreException e) {
                return null;
            } catch (InvalidDocumentException e) {
                return null;
            }
        }
        // When no id was given, the id passed here is null or empty and the store assigns one.
        DocumentRevision revision = new DocumentRevision(id);
        revision.setBody(DocumentBodyFactory.create(jsonBody.getBytes(StandardCharsets.UTF_8)));
        DocumentRevision createdRevision = null;
        try {
            createdRevision = documentStore.database().create(revision);
        } catch (AttachmentException e) {
            String error = e.getMessage();
        } catch (ConflictException e) {
            String error = e.getMessage();
        } catch (DocumentStoreException e) {
            String error = e.getMessage();
        } catch (InvalidDocumentException e) {
            String error = e.getMessage();
        }
        if (createdRevision == null)
            return null;
        return  createdRevision.getId();
    }
    /**
     * Passes skip 0, limit 0 and no sort to the full overload.
     */
    public Map<String, Object> queryData(Map<String, Object> searchParams){
        return queryData( searchParams,0,0,null);
    }
    /**
     * Bodies that are null or empty are skipped. A query failure, or no usable documents, gives
     * null rather than an empty list.
     */
    public List<Map<String, Object>> queryDataAndReturnList(Map<String, Object> searchParams){
        QueryResult results = null;
        try {
            results = documentStore.query().find(searchParams);
        } catch (QueryException e) {
            String error = e.getMessage();
        }
        if(results==null)
            return null;
        List<Map<String, Object>> data = new ArrayList<>();
        Iterator<DocumentRevision> iterator = results.iterator();
        while (iterator.hasNext()) {
            DocumentRevision revision = iterator.next();
            Map<String, Object>  ret = revision.getBody().asMap();
            if(ret!=null && ret.size()>0){
                ret.put("id",revision.getId());
                data.add(ret);
            }
        }
        if(data.size()>0){
            return data;
        }else {
            return null;
        }
    }
    /**
     * The target id is read from the "id" field of jsonBody itself, and the whole string, "id"
     * included, becomes the new body. A body without "id", an unknown document or a conflict gives
     * null. Unlike insertData, nothing is created when the document is missing.
     */
    public String updateData(String jsonBody){
        if(StringUtils.isEmpty(jsonBody))
            return null;
        DocumentRevision updatedRevision = null;
        try {
            DocumentRevision revision = documentStore.database().read(new JSONObject(jsonBody).getString("id"));
            revision.setBody(DocumentBodyFactory.create(jsonBody.getBytes(StandardCharsets.UTF_8)));
            updatedRevision = documentStore.database().update(revision);
        } catch (JSONException e) {
            String error = e.getMessage();
        } catch (AttachmentException e) {
            String error = e.getMessage();
        } catch (DocumentNotFoundException e) {
            String error = e.getMessage();
        } catch (ConflictException e) {
            String error = e.getMessage();
        } catch (DocumentStoreException e) {
            String error = e.getMessage();
        }
        if (updatedRevision == null)
            return null;
        return updatedRevision.getId();
    }
    /**
     * sortField is a list of maps from field name to direction. Each key of each map becomes one
     * FieldSort, and within one map the order follows its keySet iteration. Values must be
     * strings; any value other than "DESC", compared case-insensitively, sorts ascending.
     */
    public Map<String, Object> queryData(Map<String, Object> searchParams, long skip, long limit, ArrayList<Map<String, Object>> sortField) {
        QueryResult results = null;
        List<FieldSort>
                sorts = null, indexSorts =null;
        if(sortField!=null && sortField.size()>0) {
            sorts = new ArrayList<>();
            indexSorts = new ArrayList<>();
            for (Map<String, Object> sortfield : sortField) {
                for (String key : sortfield.keySet()){
                    // Example: [{"date":"desc"},{"name":"asc"}] gives the sorts date DESCENDING,
                    // name ASCENDING, and index fields date and name.
                    if(StringUtils.equalsIgnoreCase("DESC",(String) sortfield.get(key))) {
                        sorts.add(new FieldSort(key, FieldSort.Direction.DESCENDING));
                    } else {
                        sorts.add(new FieldSort(key, FieldSort.Direction.ASCENDING));
                    }
                    // Index fields are always recorded ascending, whatever direction the query
                    // uses.
                    indexSorts.add(new FieldSort(key,FieldSort.Direction.ASCENDING));
                }
            }
        }

        // Sorted queries need an index over the sort fields, named after the joined field names
        if(indexSorts!=null && indexSorts.size()>0) {
            try {
                StringBuilder indexName = new StringBuilder();
                for (FieldSort fieldSort : indexSorts){
                    indexName.append(fieldSort.field).append("_");
                }
                // Removes the trailing underscore, so the fields date and name give the index name
                // "date_name".
                indexName.delete(indexName.length()-1,indexName.length());
                String i = "Creating New Index: "+indexName.toString();
                // If creating the index fails, the exception is swallowed and the query below
                // still runs.
                String idx = documentStore.query().createJsonIndex(indexSorts, indexName.toString()).indexName;
            } catch (QueryException e) {
                String  error = e.getMessage();
            }
        }

        try {
             // The null fields argument returns whole bodies. A query failure leaves results null,
             // and the method then returns null.
             results = documentStore.query().find(searchParams, skip, limit, null, sorts);
        } catch (QueryException e) {
            String  error = e.getMessage();
        }
        if(results==null)
            return null;
        JSONArray jsonArray = new JSONArray();
        Iterator<DocumentRevision> iterator = results.iterator();
        while (iterator.hasNext()) {
            DocumentRevision revision = iterator.next();
            // Documents with an empty body are skipped. The others get "id" added and are
            // converted through JSONUtils.docBodyMapToJSON before being added to the array.
            Map<String, Object> ret =  revision.getBody().asMap();
            if(ret!=null && ret.size()>0){
                ret.put("id",revision.getId());
            }else
                continue;
            try {
                jsonArray.put(new JSONObject(JSONUtils.docBodyMapToJSON(ret)));
            } catch (JSONException e) {
                String error = e.getMessage();
            }
        }
        if(jsonArray.length()>0) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("data",jsonArray);
            } catch (JSONException e) {
                String error = e.getMessage();
            }
            // The result has the shape {"data": [ ... ]} as a map. It is null when no document
            // matched.
            return JSONUtils.JSONToMap(jsonObject.toString());
        }else
        {
            return null;
        }
    }
}
