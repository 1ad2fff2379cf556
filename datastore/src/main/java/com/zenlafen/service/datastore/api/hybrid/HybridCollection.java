/*
 * Presents a primary and a secondary collection as one ICollection. Reads go to the delegate that
 * getRetrievesCollection picks. That is the primary unless the owning database's connector is set
 * to use the secondary for all retrieves and the secondary reports itself available. Writes and
 * removals update the primary first and then the secondary, so the primary is already changed if
 * the secondary step fails. Each method that catches ServiceException rethrows one whose cause is
 * an ESUnavailableException as a new read-only ServiceException with the same cause, and passes
 * any other ServiceException through unchanged.
 */
package com.zenlafen.service.datastore.api.hybrid;

import com.zenlafen.core.common.interfaces.ICollection;
import com.zenlafen.core.common.interfaces.ICollectionType;
import com.zenlafen.core.common.interfaces.IIdCursor;
import com.zenlafen.core.common.interfaces.IKeyValueCursor;
import com.zenlafen.core.common.interfaces.IObjectCursor;
import com.zenlafen.core.common.interfaces.IQuery;
import com.zenlafen.core.common.interfaces.IStreamWithLength;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.service.datastore.api.elasticSearch.ESUnavailableException;

import java.io.InputStream;
import java.net.URI;
import java.util.Set;

public class HybridCollection implements ICollection
{

    /**
     * Name given by the owning database. The name __mutex, matched ignoring case, makes reads use
     * only the primary and makes persist and remove skip the secondary.
     */
    private String collectionName;

    /**
     * Delegate that receives every write first and answers reads unless routing selects the
     * secondary.
     */
    private ICollection primaryCollection = null;
    private ICollection secondaryCollection = null;
    /**
     * Owning database; its connector field supplies the retrieve-routing setting, read on every
     * call to getRetrievesCollection.
     */
    private HybridDatabase database;

    public HybridCollection(HybridDatabase database, String collectionName, ICollection primaryCollection,
            ICollection secondaryCollection)
    {
        this.database = database;
        this.collectionName = collectionName;
        this.primaryCollection = primaryCollection;
        this.secondaryCollection = secondaryCollection;
    }

    public ICollection getPrimaryCollection()
    {
        return primaryCollection;
    }

    public ICollection getSecondaryCollection()
    {
        return secondaryCollection;
    }

    /**
     * Chooses the read delegate anew on each call, so a change in the secondary's availability
     * takes effect on the next read. For example, with use-secondary-for-all-retrieves on and the
     * secondary reporting unavailable, the result is the primary. With the setting off, the result
     * is the primary and the secondary is never asked.
     */
    private ICollection getRetrievesCollection() throws ServiceException
    {
        // Reads on the __mutex collection always use the primary, matching persist and remove,
        // which keep that collection's entries out of the secondary.
        if (this.collectionName.equalsIgnoreCase("__mutex"))
        {
            return primaryCollection;
        }

        if (database.connector.isUseSecondaryForAllRetrieves())
        {
            if (secondaryCollection.isAvailable())
            {
                return secondaryCollection;
            }
            else
            {
                return primaryCollection;
            }
        }

        return primaryCollection;
    }

    /**
     * Availability reflects only the primary; the secondary's state is checked separately when
     * routing reads and query work.
     */
    public boolean isAvailable() throws ServiceException
    {
        return primaryCollection.isAvailable();
    }

    /**
     * Marks both delegates stale, primary first.
     */
    public void markStale()
    {
        primaryCollection.markStale();
        secondaryCollection.markStale();
    }

    public IObjectCursor find() throws ServiceException
    {
        try
        {
            return getRetrievesCollection().find();
        }
        catch (ServiceException se)
        {
            // Turns the unavailability cause into a read-only error and keeps the original cause;
            // the read and write methods below repeat this translation.
            if (se.getCause() instanceof ESUnavailableException)
            {
                throw new ServiceException("The application is currently in a read-only state", se.getCause());
            }
            else
            {
                throw se;
            }
        }
    }

    public IObjectCursor find(String stem, boolean startsWith) throws ServiceException
    {
        try
        {
            return getRetrievesCollection().find(stem, startsWith);
        }
        catch (ServiceException se)
        {
            if (se.getCause() instanceof ESUnavailableException)
            {
                throw new ServiceException("The application is currently in a read-only state", se.getCause());
            }
            else
            {
                throw se;
            }
        }
    }

    public IKeyValueCursor findKV(String stem, boolean startsWith, IQuery query) throws ServiceException
    {
        // Without a query the read follows the usual routing; with a query, that choice is
        // replaced by a query-capable delegate.
        ICollection which = getRetrievesCollection();

        if (query != null)
        {
            // isQueryCapable here also requires availability, but the choice below checks
            // capability only. So if the primary is capable but unavailable and the secondary is
            // capable and available, the check passes and the primary is still chosen.
            if (!isQueryCapable())
            {
                throw new ServiceException("query method called but neither primary nor secondary is query-capable");
            }

            if (this.primaryCollection.isQueryCapable())
            {
                which = this.primaryCollection;
            }
            else
            {
                which = this.secondaryCollection;
            }
        }

        try
        {
            return which.findKV(stem, startsWith, query);
        }
        catch (ServiceException se)
        {
            if (se.getCause() instanceof ESUnavailableException)
            {
                throw new ServiceException("The application is currently in a read-only state", se.getCause());
            }
            else
            {
                throw se;
            }
        }
    }

    public IObjectCursor contains(String stem) throws ServiceException
    {
        try
        {
            return getRetrievesCollection().contains(stem);
        }
        catch (ServiceException se)
        {
            if (se.getCause() instanceof ESUnavailableException)
            {
                throw new ServiceException("The application is currently in a read-only state", se.getCause());
            }
            else
            {
                throw se;
            }
        }
    }

    public Object find(String id) throws ServiceException
    {
        try
        {
            return getRetrievesCollection().find(id);
        }
        catch (ServiceException se)
        {
            if (se.getCause() instanceof ESUnavailableException)
            {
                throw new ServiceException("The application is currently in a read-only state", se.getCause());
            }
            else
            {
                throw se;
            }
        }
    }

    public IKeyValueCursor find(Set<String> ids) throws ServiceException
    {
        try
        {
            return getRetrievesCollection().find(ids);
        }
        catch (ServiceException se)
        {
            if (se.getCause() instanceof ESUnavailableException)
            {
                throw new ServiceException("The application is currently in a read-only state", se.getCause());
            }
            else
            {
                throw se;
            }
        }
    }

    public IIdCursor index() throws ServiceException
    {
        try
        {
            return getRetrievesCollection().index();
        }
        catch (ServiceException se)
        {
            if (se.getCause() instanceof ESUnavailableException)
            {
                throw new ServiceException("The application is currently in a read-only state", se.getCause());
            }
            else
            {
                throw se;
            }
        }
    }

    public IIdCursor index(String stem, boolean startsWith) throws ServiceException
    {
        try
        {
            return getRetrievesCollection().index(stem, startsWith);
        }
        catch (ServiceException se)
        {
            if (se.getCause() instanceof ESUnavailableException)
            {
                throw new ServiceException("The application is currently in a read-only state", se.getCause());
            }
            else
            {
                throw se;
            }
        }
    }

    public boolean index(String id) throws ServiceException
    {
        try
        {
            return getRetrievesCollection().index(id);
        }
        catch (ServiceException se)
        {
            if (se.getCause() instanceof ESUnavailableException)
            {
                throw new ServiceException("The application is currently in a read-only state", se.getCause());
            }
            else
            {
                throw se;
            }
        }
    }

    /**
     * Delegates with checkUnique set to true.
     */
    public Object persist(String id, Object object, Class<?> classInstance) throws ServiceException
    {
        return persist(id, object, classInstance, true);
    }

    /**
     * The primary write runs first and is not undone if it throws. The secondary receives a merge
     * rather than a persist, so checkUnique applies only to the primary.
     */
    public Object persist(String id, Object object, Class<?> classInstance, boolean checkUnique) throws ServiceException
    {
        primaryCollection.persist(id, object, classInstance, checkUnique);

        if (!collectionName.equalsIgnoreCase("__mutex"))
        {
            try
            {
                secondaryCollection.merge(id, object, classInstance);
            }
            catch (ServiceException se)
            {
                // If the secondary write fails, the id just written is taken back out of the
                // primary before the error is rethrown.
                primaryCollection.remove(id);

                if (se.getCause() instanceof ESUnavailableException)
                {
                    throw new ServiceException("The application is currently in a read-only state", se.getCause());
                }
                else
                {
                    throw se;
                }
            }
        }

        return object;
    }

    /**
     * Merges into the primary and then the secondary. Unlike persist, a failure in the secondary
     * leaves the primary's change in place, and the __mutex name check is not applied.
     */
    public Object merge(String id, Object object, Class<?> classInstance) throws ServiceException
    {
        primaryCollection.merge(id, object, classInstance);

        try
        {
            secondaryCollection.merge(id, object, classInstance);
        }
        catch (ServiceException se)
        {
            if (se.getCause() instanceof ESUnavailableException)
            {
                throw new ServiceException("The application is currently in a read-only state", se.getCause());
            }
            else
            {
                throw se;
            }
        }

        return object;
    }

    public boolean remove(String id) throws ServiceException
    {
        // Delegates with a null type.
        return remove(id, null);
    }

    public boolean remove(String id, String type) throws ServiceException
    {
        // The result reports only the primary's removal; the secondary's return value is
        // discarded.
        boolean retVal = primaryCollection.remove(id, type);

        if (!collectionName.equalsIgnoreCase("__mutex"))
        {
            try
            {
                secondaryCollection.remove(id, type);
            }
            catch (ServiceException se)
            {
                if (se.getCause() instanceof ESUnavailableException)
                {
                    throw new ServiceException("The application is currently in a read-only state", se.getCause());
                }
                else
                {
                    throw se;
                }
            }
        }

        return retVal;
    }

    public String getCollectionName()
    {
        return collectionName;
    }

    /**
     * True if at least one delegate is both query-capable and available. For example, a primary
     * that is not query-capable plus an available, query-capable secondary gives true.
     */
    public boolean isQueryCapable() throws ServiceException
    {
        return ((primaryCollection.isQueryCapable() && primaryCollection.isAvailable()) || (secondaryCollection
                .isQueryCapable() && secondaryCollection.isAvailable()));
    }

    /**
     * Picks the primary whenever it is query-capable, otherwise the secondary, without checking
     * availability.
     */
    public IKeyValueCursor query(IQuery query) throws ServiceException
    {
        try
        {
            if (primaryCollection.isQueryCapable())
            {
                return primaryCollection.query(query);
            }
            else if (secondaryCollection.isQueryCapable())
            {
                return secondaryCollection.query(query);
            }
            else
            {
                // This IllegalStateException is not a ServiceException, so it bypasses the catch
                // below and reaches the caller unchanged.
                throw new IllegalStateException(
                        "query method called but neither primary nor secondary is query-capable");
            }
        }
        catch (ServiceException se)
        {
            if (se.getCause() instanceof ESUnavailableException)
            {
                throw new ServiceException("The application is currently in a read-only state", se.getCause());
            }
            else
            {
                throw se;
            }
        }
    }

    public IKeyValueCursor dumpCollection() throws ServiceException
    {
        try
        {
            ICollection col = getRetrievesCollection();
            return col.dumpCollection();
        }
        catch (ServiceException se)
        {
            if (se.getCause() instanceof ESUnavailableException)
            {
                throw new ServiceException("The application is currently in a read-only state", se.getCause());
            }
            else
            {
                throw se;
            }
        }
    }

    /**
     * Compares the two types by reference and throws IllegalStateException when they differ, so
     * the caller never gets a type held by only one delegate.
     */
    public ICollectionType getCollectionType()
    {
        ICollectionType primaryCollectionType = primaryCollection.getCollectionType();
        ICollectionType secondaryCollectionType = secondaryCollection.getCollectionType();
        if (primaryCollectionType != secondaryCollectionType)
        {
            throw new IllegalStateException("Primary collection's type is " + primaryCollectionType
                    + " but secondary collection's type is " + secondaryCollectionType);
        }
        return primaryCollectionType;
    }

    /**
     * Sets the same type on both delegates, primary first.
     */
    public void setCollectionType(ICollectionType cType)
    {
        primaryCollection.setCollectionType(cType);
        secondaryCollection.setCollectionType(cType);
    }

    public InputStream findBlobStream(String id) throws ServiceException
    {
        try
        {
            return getRetrievesCollection().findBlobStream(id);

        }
        catch (ServiceException se)
        {
            if (se.getCause() instanceof ESUnavailableException)
            {
                throw new ServiceException("The application is currently in a read-only state", se.getCause());
            }
            else
            {
                throw se;
            }
        }
    }

    public IStreamWithLength findStreamWithLength(String id) throws ServiceException
    {
        try
        {
            return getRetrievesCollection().findStreamWithLength(id);
        }
        catch (ServiceException se)
        {
            if (se.getCause() instanceof ESUnavailableException)
            {
                throw new ServiceException("The application is currently in a read-only state", se.getCause());
            }
            else
            {
                throw se;
            }
        }
    }

    public IStreamWithLength getStreamWithLengthFromURI(URI uriToFind) throws ServiceException
    {
        try
        {
            return getRetrievesCollection().getStreamWithLengthFromURI(uriToFind);
        }
        catch (ServiceException se)
        {
            if (se.getCause() instanceof ESUnavailableException)
            {
                throw new ServiceException("The application is currently in a read-only state", se.getCause());
            }
            else
            {
                throw se;
            }
        }
    }

    /**
     * The primary returns the URI it stored. That URI, not blobUri, is recorded in the secondary
     * with saveToRepo false, so only the primary's call can be asked to save to the repository.
     */
    public URI persist(String id, URI blobUri, boolean saveToRepo) throws ServiceException
    {
        URI uriToPersist = primaryCollection.persist(id, blobUri, saveToRepo);
        try
        {
            secondaryCollection.persist(id, uriToPersist, false);
        }
        catch (ServiceException se)
        {
            if (se.getCause() instanceof ESUnavailableException)
            {
                throw new ServiceException("The application is currently in a read-only state", se.getCause());
            }
            else
            {
                throw se;
            }
        }

        return uriToPersist;
    }

    /**
     * Delegates with removeFromRepo true. The inner call already translates an unavailability
     * cause, and its translated exception keeps that cause, so this catch wraps it once more with
     * the same message.
     */
    public void removeBlob(String id) throws ServiceException
    {
        try
        {
            removeBlob(id, true);
        }
        catch (ServiceException se)
        {
            if (se.getCause() instanceof ESUnavailableException)
            {
                throw new ServiceException("The application is currently in a read-only state", se.getCause());
            }
            else
            {
                throw se;
            }
        }
    }

    /**
     * Only the primary receives the caller's removeFromRepo flag; the secondary is always passed
     * false, matching the URI persist above. The primary's removal is not reverted if the
     * secondary fails.
     */
    public void removeBlob(String id, boolean removeFromRepo) throws ServiceException
    {
        primaryCollection.removeBlob(id, removeFromRepo);
        try
        {
            secondaryCollection.removeBlob(id, false);
        }
        catch (ServiceException se)
        {
            if (se.getCause() instanceof ESUnavailableException)
            {
                throw new ServiceException("The application is currently in a read-only state", se.getCause());
            }
            else
            {
                throw se;
            }
        }
    }

}
