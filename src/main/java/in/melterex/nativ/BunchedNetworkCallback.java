/*
 * Collects the results of a query as they arrive and reports the outcome at the end. Each
 * per-model onReceived handler stores its batch array and its count in a pair of maps keyed by
 * CUDGuid, and each pair of maps is created on first use. The getters read these back, either for
 * one key or merged across all keys. onError only records the error details. finished later uses
 * that recorded code to choose between queryFailed and queryComplete, so subclasses implement
 * those two and read the stored data from within them.
 */
package in.melterex.nativ;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class BunchedNetworkCallback extends AbstractNetworkCallbacks {
	/**
	 * Holds the last error reported through onError. It is zero until an error arrives, and a
	 * later error replaces an earlier one.
	 */
	int errorCode;
	String message;
	NetworkErrorDescriptor descriptor;
	
	public abstract void queryComplete();
	public abstract void queryFailed(int errorCode, String description, NetworkErrorDescriptor errors);

	@Override
	public void onError(INetworkHandler handler, int errorCode, String description, NetworkErrorDescriptor descriptor) {
		this.errorCode = errorCode;
		this.message = description;
		this.descriptor = descriptor;
	}

	@Override
	public void finished(String requestId) {
		// Only a positive code counts as failure. With no onError call the field stays 0 and
		// queryComplete runs, and a zero or negative code passed to onError is also treated as
		// success.
		if (errorCode > 0) {
			queryFailed(errorCode, message, descriptor);
		} else {
			queryComplete();
		}
	}

	/**
	 * Raw data strings are dropped; only the per-model batches are kept.
	 */
	@Override
	public void onReceivedData(INetworkHandler handler, String data) { }
	
	/**
	 * Tag batches are keyed by CUDGuid, and both maps stay null until the first batch arrives. The
	 * count map holds the count passed with each batch, which is never checked against the array
	 * length.
	 */
	private Map<String, Tag[]> tags;
	private Map<String, Long> tagsCount;

	@Override
	public void onReceivedTag(ORMDatastore store, String CUDGuid, Tag[] tag, long count) {
		if (tags == null) {
			tags = new HashMap<>();
		}
		if (tagsCount == null) {
			tagsCount = new HashMap<>();
		}
		// A second batch under the same CUDGuid replaces the first in both maps, so the earlier
		// count drops out of the totals.
		tags.put(CUDGuid, tag);
		tagsCount.put(CUDGuid, count);
	}

	/* -- all methods for tag callbacks start here -- */
	public Tag[] getTags(String CUDGuid) {
		if (tags != null) {
			// Returns null both when no tag batch has arrived at all and when none arrived under
			// this CUDGuid.
			return tags.get(CUDGuid);
		}
		return null;
	}

	public long getTagsCount(String CUDGuid) {
		// containsKey is checked first because get returns null for an unknown key, and unboxing
		// that null to long would throw. Unknown keys therefore give 0.
		if (tagsCount != null && tagsCount.containsKey(CUDGuid)) {
			return tagsCount.get(CUDGuid);
		}
		return 0;
	}

	/**
	 * Merges all tag batches into one list in HashMap iteration order, not arrival order. It
	 * returns null rather than an empty list when no batch was received.
	 */
	public ArrayList<Tag> getAllTags() {
		Collection<Tag[]> values;
		if (tags == null) {
			return null;
		}
		values = tags.values();
		// Once the map exists it holds at least one entry, because it is only created just before
		// a put.
		if (values.size() > 0) {
			ArrayList<Tag> items = new ArrayList<>();
			for (Tag[] list : values) {
				items.addAll(Arrays.asList(list));
			}
			return items;
		}
		return null;
	}

	/**
	 * Sums the stored counts over all CUDGuids. For example, batches under two keys with counts 3
	 * and 5 give 8. It returns 0 when nothing was received.
	 */
	public long getAllTagsCount() {
		Collection<Long> values;
		long count = 0;
		if (tagsCount == null) {
			return 0;
		}
		values = tagsCount.values();
		if (values.size() > 0) {
			for (long batchCount : values) {
				count += batchCount;
			}
			return count;
		}
		return 0;
	}
	/* -- all methods for tag callbacks end here -- */
	
	private Map<String, Comment[]> comments;
	/**
	 * Comment batches follow the same rules as the tag maps: both maps are created lazily, keyed
	 * by CUDGuid, and the last batch per key wins.
	 */
	private Map<String, Long> commentsCount;

	@Override
	public void onReceivedComment(ORMDatastore store, String CUDGuid, Comment[] comment, long count) {
		if (comments == null) {
			comments = new HashMap<>();
		}
		if (commentsCount == null) {
			commentsCount = new HashMap<>();
		}
		comments.put(CUDGuid, comment);
		commentsCount.put(CUDGuid, count);
	}

	/* -- all methods for comment callbacks start here -- */
	public Comment[] getComments(String CUDGuid) {
		if (comments != null) {
			return comments.get(CUDGuid);
		}
		return null;
	}

	public long getCommentsCount(String CUDGuid) {
		// containsKey guards the unboxing of a missing Long, so an unknown CUDGuid yields 0.
		if (commentsCount != null && commentsCount.containsKey(CUDGuid)) {
			return commentsCount.get(CUDGuid);
		}
		return 0;
	}

	/**
	 * Returns null, not an empty list, when no comment batch arrived; the result otherwise follows
	 * HashMap order.
	 */
	public ArrayList<Comment> getAllComments() {
		Collection<Comment[]> values;
		if (comments == null) {
			return null;
		}
		values = comments.values();
		if (values.size() > 0) {
			ArrayList<Comment> items = new ArrayList<>();
			for (Comment[] list : values) {
				items.addAll(Arrays.asList(list));
			}
			return items;
		}
		return null;
	}

	/**
	 * Adds the count given with each stored batch, not the array lengths.
	 */
	public long getAllCommentsCount() {
		Collection<Long> values;
		long count = 0;
		if (commentsCount == null) {
			return 0;
		}
		values = commentsCount.values();
		if (values.size() > 0) {
			for (long batchCount : values) {
				count += batchCount;
			}
			return count;
		}
		return 0;
	}
	/* -- all methods for comment callbacks end here -- */
	
	private Map<String, TagBridge[]> tagbridges;
	/**
	 * Tag bridge batches use the same lazy, keyed, last-batch-wins storage as the other models.
	 */
	private Map<String, Long> tagbridgesCount;

	@Override
	public void onReceivedTagBridge(ORMDatastore store, String CUDGuid, TagBridge[] tagbridge, long count) {
		if (tagbridges == null) {
			tagbridges = new HashMap<>();
		}
		if (tagbridgesCount == null) {
			tagbridgesCount = new HashMap<>();
		}
		tagbridges.put(CUDGuid, tagbridge);
		tagbridgesCount.put(CUDGuid, count);
	}

	/* -- all methods for tagbridge callbacks start here -- */
	public TagBridge[] getTagBridges(String CUDGuid) {
		if (tagbridges != null) {
			return tagbridges.get(CUDGuid);
		}
		return null;
	}

	public long getTagBridgesCount(String CUDGuid) {
		if (tagbridgesCount != null && tagbridgesCount.containsKey(CUDGuid)) {
			return tagbridgesCount.get(CUDGuid);
		}
		return 0;
	}

	/**
	 * Flattens every stored tag bridge array into one list, or returns null when none arrived.
	 */
	public ArrayList<TagBridge> getAllTagBridges() {
		Collection<TagBridge[]> values;
		if (tagbridges == null) {
			return null;
		}
		values = tagbridges.values();
		if (values.size() > 0) {
			ArrayList<TagBridge> items = new ArrayList<>();
			for (TagBridge[] list : values) {
				items.addAll(Arrays.asList(list));
			}
			return items;
		}
		return null;
	}

	/**
	 * Sums the latest count per CUDGuid, or returns 0 when no tag bridge batch arrived.
	 */
	public long getAllTagBridgesCount() {
		Collection<Long> values;
		long count = 0;
		if (tagbridgesCount == null) {
			return 0;
		}
		values = tagbridgesCount.values();
		if (values.size() > 0) {
			for (long batchCount : values) {
				count += batchCount;
			}
			return count;
		}
		return 0;
	}
	/* -- all methods for tagbridge callbacks end here -- */
	
	private Map<String, Image[]> images;
	/**
	 * Image batches are stored per CUDGuid. A repeated key overwrites both the array and its
	 * count.
	 */
	private Map<String, Long> imagesCount;

	@Override
	public void onReceivedImage(ORMDatastore store, String CUDGuid, Image[] image, long count) {
		if (images == null) {
			images = new HashMap<>();
		}
		if (imagesCount == null) {
			imagesCount = new HashMap<>();
		}
		images.put(CUDGuid, image);
		imagesCount.put(CUDGuid, count);
	}

	/* -- all methods for image callbacks start here -- */
	public Image[] getImages(String CUDGuid) {
		if (images != null) {
			return images.get(CUDGuid);
		}
		return null;
	}

	public long getImagesCount(String CUDGuid) {
		if (imagesCount != null && imagesCount.containsKey(CUDGuid)) {
			return imagesCount.get(CUDGuid);
		}
		return 0;
	}

	/**
	 * Concatenates the image arrays in map iteration order, or returns null before the first
	 * batch.
	 */
	public ArrayList<Image> getAllImages() {
		Collection<Image[]> values;
		if (images == null) {
			return null;
		}
		values = images.values();
		if (values.size() > 0) {
			ArrayList<Image> items = new ArrayList<>();
			for (Image[] list : values) {
				items.addAll(Arrays.asList(list));
			}
			return items;
		}
		return null;
	}

	/**
	 * Totals the reported image counts, for example 2 + 4 = 6 across two keys.
	 */
	public long getAllImagesCount() {
		Collection<Long> values;
		long count = 0;
		if (imagesCount == null) {
			return 0;
		}
		values = imagesCount.values();
		if (values.size() > 0) {
			for (long batchCount : values) {
				count += batchCount;
			}
			return count;
		}
		return 0;
	}
	/* -- all methods for image callbacks end here -- */
	
	private Map<String, UploadMetadata[]> uploadmetadatas;
	/**
	 * Upload metadata batches are kept per CUDGuid in two maps created on first use.
	 */
	private Map<String, Long> uploadmetadatasCount;

	@Override
	public void onReceivedUploadMetadata(ORMDatastore store, String CUDGuid, UploadMetadata[] uploadmetadata, long count) {
		if (uploadmetadatas == null) {
			uploadmetadatas = new HashMap<>();
		}
		if (uploadmetadatasCount == null) {
			uploadmetadatasCount = new HashMap<>();
		}
		uploadmetadatas.put(CUDGuid, uploadmetadata);
		uploadmetadatasCount.put(CUDGuid, count);
	}

	/* -- all methods for uploadmetadata callbacks start here -- */
	public UploadMetadata[] getUploadMetadatas(String CUDGuid) {
		if (uploadmetadatas != null) {
			return uploadmetadatas.get(CUDGuid);
		}
		return null;
	}

	public long getUploadMetadatasCount(String CUDGuid) {
		if (uploadmetadatasCount != null && uploadmetadatasCount.containsKey(CUDGuid)) {
			return uploadmetadatasCount.get(CUDGuid);
		}
		return 0;
	}

	/**
	 * Returns null until an upload metadata batch arrives; after that it returns all arrays merged
	 * into one list.
	 */
	public ArrayList<UploadMetadata> getAllUploadMetadatas() {
		Collection<UploadMetadata[]> values;
		if (uploadmetadatas == null) {
			return null;
		}
		values = uploadmetadatas.values();
		if (values.size() > 0) {
			ArrayList<UploadMetadata> items = new ArrayList<>();
			for (UploadMetadata[] list : values) {
				items.addAll(Arrays.asList(list));
			}
			return items;
		}
		return null;
	}

	/**
	 * Adds the count of each key's latest upload metadata batch, or returns 0 if there is none.
	 */
	public long getAllUploadMetadatasCount() {
		Collection<Long> values;
		long count = 0;
		if (uploadmetadatasCount == null) {
			return 0;
		}
		values = uploadmetadatasCount.values();
		if (values.size() > 0) {
			for (long batchCount : values) {
				count += batchCount;
			}
			return count;
		}
		return 0;
	}
	/* -- all methods for uploadmetadata callbacks end here -- */
	
	private Map<String, Rating[]> ratings;
	/**
	 * Rating batches and their counts follow the same keyed, lazily created storage.
	 */
	private Map<String, Long> ratingsCount;

	@Override
	public void onReceivedRating(ORMDatastore store, String CUDGuid, Rating[] rating, long count) {
		if (ratings == null) {
			ratings = new HashMap<>();
		}
		if (ratingsCount == null) {
			ratingsCount = new HashMap<>();
		}
		ratings.put(CUDGuid, rating);
		ratingsCount.put(CUDGuid, count);
	}

	/* -- all methods for rating callbacks start here -- */
	public Rating[] getRatings(String CUDGuid) {
		if (ratings != null) {
			return ratings.get(CUDGuid);
		}
		return null;
	}

	public long getRatingsCount(String CUDGuid) {
		if (ratingsCount != null && ratingsCount.containsKey(CUDGuid)) {
			return ratingsCount.get(CUDGuid);
		}
		return 0;
	}

	/**
	 * Merges all rating arrays into one list, or returns null when no rating batch was received.
	 */
	public ArrayList<Rating> getAllRatings() {
		Collection<Rating[]> values;
		if (ratings == null) {
			return null;
		}
		values = ratings.values();
		if (values.size() > 0) {
			ArrayList<Rating> items = new ArrayList<>();
			for (Rating[] list : values) {
				items.addAll(Arrays.asList(list));
			}
			return items;
		}
		return null;
	}

	/**
	 * Sums the latest rating count stored under each CUDGuid.
	 */
	public long getAllRatingsCount() {
		Collection<Long> values;
		long count = 0;
		if (ratingsCount == null) {
			return 0;
		}
		values = ratingsCount.values();
		if (values.size() > 0) {
			for (long batchCount : values) {
				count += batchCount;
			}
			return count;
		}
		return 0;
	}
	/* -- all methods for rating callbacks end here -- */
	
	private Map<String, Static[]> statics;
	/**
	 * Static batches are stored per CUDGuid in the same way, ending the set of per-model maps.
	 */
	private Map<String, Long> staticsCount;

	@Override
	public void onReceivedStatic(ORMDatastore store, String CUDGuid, Static[] staticObj, long count) {
		if (statics == null) {
			statics = new HashMap<>();
		}
		if (staticsCount == null) {
			staticsCount = new HashMap<>();
		}
		statics.put(CUDGuid, staticObj);
		staticsCount.put(CUDGuid, count);
	}

	/* -- all methods for static callbacks start here -- */
	public Static[] getStatics(String CUDGuid) {
		if (statics != null) {
			return statics.get(CUDGuid);
		}
		return null;
	}

	/**
	 * Returns 0 for a CUDGuid that never received a batch, because the containsKey check comes
	 * before the unboxing.
	 */
	public long getStaticsCount(String CUDGuid) {
		if (staticsCount != null && staticsCount.containsKey(CUDGuid)) {
			return staticsCount.get(CUDGuid);
		}
		return 0;
	}

	/**
	 * Merges every static array into one list, or returns null before the first batch.
	 */
	public ArrayList<Static> getAllStatics() {
		Collection<Static[]> values;
		if (statics == null) {
			return null;
		}
		values = statics.values();
		if (values.size() > 0) {
			ArrayList<Static> items = new ArrayList<>();
			for (Static[] list : values) {
				items.addAll(Arrays.asList(list));
			}
			return items;
		}
		return null;
	}

	/**
	 * Adds the latest count per key, for example counts 1 and 1 under two keys give 2.
	 */
	public long getAllStaticsCount() {
		Collection<Long> values;
		long count = 0;
		if (staticsCount == null) {
			return 0;
		}
		values = staticsCount.values();
		if (values.size() > 0) {
			for (long batchCount : values) {
				count += batchCount;
			}
			return count;
		}
		return 0;
	}
	/* -- all methods for static callbacks end here -- */
}
