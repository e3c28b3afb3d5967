/*
 * Exercises ORMDatastore against a database file in a per-test temporary folder: saving and
 * reloading rows, transactions, removal, tag links, child lists, select options, asynchronous
 * queries with subqueries, static files, parcelling and errors. open() runs before each test, and
 * close() afterwards releases whatever the store field then holds, so a test that reopens or
 * copies the datastore must release the old one and assign the new one to store.
 */
package in.melterex.nativ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DatastoreTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	String path;
	ORMDatastore store;

	@Before
	public void open() throws Exception {
		path = new File(folder.getRoot(), "local.db").getPath();
		store = ORMDatastore.create(path);
	}

	@After
	public void close() {
		store.release();
	}

	/**
	 * Creates the tag through the store and inserts it at once, so the returned Tag already has a
	 * pid and a stored row.
	 */
	Tag tag(String name) {
		Tag t = store.createTag();
		t.setName(name);
		store.insert(t);
		return t;
	}

	Image image(String mime) {
		Image i = store.createImage();
		i.setMime(mime);
		store.insert(i);
		return i;
	}

	/**
	 * Sets make comparisons independent of row order; there is one overload per model type because
	 * Tag and Image varargs are different array types.
	 */
	static Set<ORMGuid> pids(Tag... tags) {
		Set<ORMGuid> result = new HashSet<>();
		for (Tag t : tags) result.add(t.getPid());
		return result;
	}

	static Set<ORMGuid> pids(Image... images) {
		Set<ORMGuid> result = new HashSet<>();
		for (Image i : images) result.add(i.getPid());
		return result;
	}

	/**
	 * Exactly one tag survives: the update to "two" is saved, "gone" is discarded by the rollback,
	 * and the comment from the committed transaction is kept. Creating the store again at path
	 * shows that all of this reached the file.
	 */
	@Test
	public void savedModelsOutliveClosingAndRollbackDropsAChange() {
		Tag tag = tag("one");
		tag.setName("two");
		store.update(tag);
		store.startTransaction();
		tag("gone");
		store.rollbackTransaction();
		store.startTransaction();
		Comment comment = store.createComment();
		comment.setContents("kept");
		store.insert(comment);
		store.commitTransaction();
		store.release();

		store = ORMDatastore.create(path);
		Tag[] tags = store.selectTag(KeyPredicate.defaultPredicate());
		assertEquals(1, tags.length);
		assertEquals(tag.getPid(), tags[0].getPid());
		assertEquals("two", tags[0].getName());
		assertEquals("kept", store.selectComment(KeyPredicate.defaultPredicate())[0].getContents());
	}

	/**
	 * Ratings 0 and 1 are attached to the image and rating 2 is not, so removing where IMAGE_ID
	 * equals the image's pid leaves only rating 2; remove then deletes single rows.
	 */
	@Test
	public void removeAndRemoveWhere() {
		Image image = image("image/png");
		Rating[] ratings = new Rating[3];
		for (int i = 0; i < 3; i++) {
			ratings[i] = store.createRating();
			ratings[i].setRating(i);
			if (i < 2) image.addRatings(ratings[i]);
			store.insert(ratings[i]);
		}
		store.removeWhereRating(Rating.IMAGE_ID, image.getPid());
		Rating[] left = store.selectRating(KeyPredicate.defaultPredicate());
		assertEquals(1, left.length);
		assertEquals(2, left[0].getRating());
		store.remove(left[0]);
		store.remove(image);
		assertEquals(0, store.selectRating(KeyPredicate.defaultPredicate()).length);
		assertEquals(0, store.selectImage(KeyPredicate.defaultPredicate()).length);
	}

	/**
	 * Links are made with either argument first: both–a, b–both and a–onlyA, three links in all.
	 */
	@Test
	public void linkedImagesAndTagsBothWays() throws Exception {
		Image both = image("a"), onlyA = image("b");
		Tag a = tag("a"), b = tag("b");
		store.link(both, a);
		store.link(b, both);
		store.link(a, onlyA);

		Waiter w = new Waiter();
		store.executeQuery(new ImageQuery.Builder().onImageTagsRelation(a).localCallback(w).build());
		assertEquals(pids(both, onlyA), pids(w.await().getAllImages().toArray(new Image[0])));

		// relationKeys over a and b matches only images linked to every listed tag, unless
		// bridgeRelationshipIsLogicalOr(true) asks for any: AND gives just both, OR gives both and
		// onlyA.
		assertEquals(pids(both), pids(store.selectImage(KeyPredicate.relationKeys(Tag.ImageTagsRelation, a, b))));
		assertEquals(pids(both, onlyA), pids(store.selectImage(
				KeyPredicate.relationKeys(Tag.ImageTagsRelation, a, b).bridgeRelationshipIsLogicalOr(true))));
		// inverseKeys works the same way from the image side: both has tags a and b, while both
		// and onlyA share only a.
		assertEquals(pids(a, b), pids(store.selectTag(KeyPredicate.inverseKeys(Image.ImageTagsRelation, both))));
		assertEquals(pids(a), pids(store.selectTag(KeyPredicate.inverseKeys(Image.ImageTagsRelation, both, onlyA))));
		assertEquals(3, store.selectTagBridge(KeyPredicate.relationKeys(Tag.ImageTagsBridgeRelation, a, b)).length);

		store.unlink(both, b);
		assertEquals(pids(a), pids(store.selectTag(KeyPredicate.inverseKeys(Image.ImageTagsRelation, both))));
	}

	/**
	 * Adding a comment or rating to an image before inserting it points the child at the image's
	 * pid, which getComments, getRatings and the onParent_id and onImage_id predicates then find.
	 * An Image made without a store returns an empty array.
	 */
	@Test
	public void commentsAndRatingsOfAnImage() {
		Image image = image("image/png"), other = image("image/gif");
		Comment first = store.createComment(), second = store.createComment(), elsewhere = store.createComment();
		image.addComments(first);
		image.addComments(second);
		other.addComments(elsewhere);
		Rating rating = store.createRating();
		image.addRatings(rating);
		for (Comment c : new Comment[] {first, second, elsewhere}) store.insert(c);
		store.insert(rating);

		assertEquals(2, image.getComments().length);
		assertEquals(image.getPid(), image.getRatings()[0].getImage_id());
		assertEquals(2, store.selectComment(new CommentQuery.Builder().onParent_id(image).build().getKeyPredicate()).length);
		assertEquals(1, store.selectRating(new RatingQuery.Builder().onImage_id(image).build().getKeyPredicate()).length);
		assertEquals(0, new Image().getComments().length);

		// removeComments clears parent_id on the object; update saves that, after which the image
		// lists one comment.
		image.removeComments(first);
		assertEquals(null, first.getParent_id());
		store.update(first);
		assertEquals(1, image.getComments().length);
	}

	@Test
	public void selectOptionsAndCountWithoutLimit() throws Exception {
		Tag a = tag("a"), b = tag("b"), c = tag("c"), d = tag("d");
		// An empty primary key list selects no rows rather than all of them.
		assertEquals(pids(a, c), pids(store.selectTag(KeyPredicate.primaryKeysOnTag(a.getPid(), c.getPid()))));
		assertEquals(0, store.selectTag(KeyPredicate.primaryKeysOnTag()).length);
		assertEquals(pids(c, d), pids(store.selectTag(KeyPredicate.defaultPredicate().where("name > 'b'"))));
		assertEquals(pids(b), pids(store.selectTag(KeyPredicate.defaultPredicate().whereGUID("pid = ?", b.getPid()))));
		// orderBy(NAME, true) sorts descending, giving d, c, b, a, so offset 1 with limit 2 yields
		// c then b; false sorts ascending and puts a first.
		Tag[] page = store.selectTag(KeyPredicate.defaultPredicate().orderBy(Tag.NAME, true).limit(2).offset(1));
		assertEquals("c", page[0].getName());
		assertEquals("b", page[1].getName());
		assertEquals("a", store.selectTag(KeyPredicate.defaultPredicate().orderBy(Tag.NAME, false))[0].getName());

		Waiter w = new Waiter();
		// The asynchronous query applies limit and offset to the delivered rows but counts without
		// them: one tag delivered, count 4.
		store.executeQuery(new TagQuery.Builder().limit(1).offset(1).localCallback(w).build());
		assertEquals(1, w.await().getAllTags().size());
		assertEquals(4, w.getAllTagsCount());
		assertEquals(0, w.getTagsCount("no such request"));
	}

	@Test
	public void executeQueryWithASubquery() throws Exception {
		Image png = image("image/png"), gif = image("image/gif");
		for (Image i : new Image[] {png, png, gif}) {
			Comment c = store.createComment();
			i.addComments(c);
			store.insert(c);
		}
		Waiter w = new Waiter();
		// The subquery asks for Comment rows reached through Image.COMMENTS of each matched image
		// and files them under "comments": only png passes the where, so its two comments come
		// back and gif's does not.
		store.executeQuery(new ImageQuery.Builder().where("mime = 'image/png'").localCallback(w).build(),
				new Subquery("Comment", Image.COMMENTS, "comments"));
		ArrayList<Image> images = w.await().getAllImages();
		assertEquals(-1, w.failedCode);
		assertEquals(1, images.size());
		assertEquals(png.getPid(), images.get(0).getPid());
		assertEquals(1, w.getAllImagesCount());
		assertEquals(2, w.getComments("comments").length);
		assertEquals(2, w.getCommentsCount("comments"));
		assertEquals(png.getPid(), w.getComments("comments")[0].getParent_id());
	}

	@Test
	public void staticFromFileAndItsDownloadPath() throws Exception {
		File file = folder.newFile("picture.png");
		// The stored row records the file's absolute path and a mime that, for this empty file,
		// can only come from its .png name.
		Static s = store.createStaticFromFile(file);
		Static stored = store.selectStatic(KeyPredicate.primaryKeysOnStatic(s.getPid()))[0];
		assertEquals(file.getAbsolutePath(), stored.getPath());
		assertEquals("image/png", stored.getMime());
		store.setDownloadPathPrefix("/downloads");
		assertEquals("/downloads", store.getDownloadPathPrefix());
		// For Thumbnail the path is the prefix, a slash, the pid, then "_256x256" and the file's
		// extension.
		assertEquals("/downloads/" + s.getPid() + "_256x256.png", store.pathForStatic(s, ORMDownloadParameters.Thumbnail));
	}

	@Test
	public void parcelledPredicateAndDatastoreSelectTheSameRows() {
		Tag a = tag("a"), b = tag("b");
		tag("c");
		// With NAME sorted descending the read-back predicate must give b before a, and c is left
		// out by the keys.
		KeyPredicate kp = KeyPredicate.primaryKeysOnTag(a.getPid(), b.getPid()).orderBy(Tag.NAME, true);
		Parcel parcel = Parcel.obtain();
		// The predicate and then the datastore go into one parcel and are read back in that same
		// order after rewinding.
		kp.writeToParcel(parcel, 0);
		store.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		KeyPredicate back = KeyPredicate.CREATOR.createFromParcel(parcel);
		ORMDatastore copy = ORMDatastore.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		// Each holder releases the datastore on its own; it stays open for the other.
		store.release();
		store = copy;
		Tag[] rows = store.selectTag(back);
		assertEquals(2, rows.length);
		assertEquals(b.getPid(), rows[0].getPid());
		assertEquals(a.getPid(), rows[1].getPid());
	}

	/**
	 * A bad column makes the synchronous select throw an ORMException with the database's message;
	 * the same mistake in an asynchronous query or subquery reaches queryFailed as
	 * NETWORK_ERROR_API_MISUSE, and an unknown relation id throws at once.
	 */
	@Test
	public void mistakesEndInErrorsAndTheLog() throws Exception {
		store.setLogger("nativTest");
		try {
			store.selectTag(KeyPredicate.defaultPredicate().where("nosuch = 1"));
			// fail throws an AssertionError, which catch (Exception) does not catch, so a missing
			// exception still fails the test.
			fail();
		} catch (Exception e) {
			assertTrue(e instanceof ORMException);
			assertTrue(e.getMessage(), e.getMessage().contains("no such column"));
		}
		Waiter w = new Waiter();
		store.executeQuery(new TagQuery.Builder().where("nosuch = 1").localCallback(w).build());
		assertEquals(INetworkHandler.NETWORK_ERROR_API_MISUSE, w.await().failedCode);
		w = new Waiter();
		store.executeQuery(new CommentQuery.Builder().localCallback(w).build(), new Subquery("Comment", "nosuch", "x"));
		assertEquals(INetworkHandler.NETWORK_ERROR_API_MISUSE, w.await().failedCode);
		try {
			KeyPredicate.relationKeys(12345, new Tag());
			fail();
		} catch (Exception e) {
			assertTrue(e instanceof ORMException);
		}
		assertFalse(ShadowLog.getLogsForTag("nativTest").isEmpty());
		assertTrue(ShadowLog.getLogsForTag("nativTest").get(0).msg.contains("no such column"));
		store.setLogger("ORawrM");
	}
}
