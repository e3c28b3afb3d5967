/*
 * Bridges Tag, Comment, TagBridge, Image, UploadMetadata, Rating and Static objects to and from
 * JSON strings through native methods. Each model type gets a single and an array serializer, and
 * a single and an array reader. Each static helper creates a fresh ORMJson and forwards its
 * arguments to the matching native instance method. The class declares no fields, so the helpers
 * share no Java state and need no call order. The one-argument serialize overloads pass kind 0,
 * which is what the writeToParcel methods of Rating, Static, Tag and TagBridge use.
 */
package in.melterex.nativ;

/**
 * Abstracts away the serialization and deserialization of JSON from the Models to String.
 */
public class ORMJson {

    /**
     * Implemented in native code. The kind argument is not interpreted anywhere in Java: every
     * static helper forwards it unchanged, and the one-argument helpers fix it at 0.
     */
    public native String serializeTagToJSON(Tag tag, int kind);
    public native String serializeTagArrayToJSON(Tag[] tags, int kind);

    /**
     * Readers hand back model objects from native code. Callers such as Tag.readFromParcel then
     * take the result's handle via moveHandle, so a null result would throw NullPointerException
     * there.
     */
    public native Tag[] readTagArrayFromJSON(String data);
    public native Tag readTagFromJSON(String data);

    public static String serialize(Tag target) {
        // A throwaway ORMJson is created on each call only to reach the instance native method.
        return new ORMJson().serializeTagToJSON(target, 0);
    }

    /**
     * Explicit-kind variant; serialize(target) is this call with kind 0.
     */
    public static String serialize(Tag target, int kind) {
        return new ORMJson().serializeTagToJSON(target, kind);
    }

    public static Tag readTag(String data) {
        return new ORMJson().readTagFromJSON(data);
    }

    public static Tag[] readTagArray(String data) {
        return new ORMJson().readTagArrayFromJSON(data);
    }

    /**
     * Overloaded by element type, so the array's declared type picks the native serializer. A bare
     * null argument is ambiguous across these overloads and will not compile.
     */
    public static String serializeArrayToJSON(Tag[] target, int kind) {
        return new ORMJson().serializeTagArrayToJSON(target, kind);
    }

    public native String serializeCommentToJSON(Comment comment, int kind);
    public native String serializeCommentArrayToJSON(Comment[] comments, int kind);

    public native Comment[] readCommentArrayFromJSON(String data);
    public native Comment readCommentFromJSON(String data);

    /**
     * Comment helpers follow the Tag pattern: a fresh instance per call, with kind 0 by default.
     */
    public static String serialize(Comment target) {
        return new ORMJson().serializeCommentToJSON(target, 0);
    }

    public static String serialize(Comment target, int kind) {
        return new ORMJson().serializeCommentToJSON(target, kind);
    }

    /**
     * No validation happens in Java; whatever the native reader returns for data is passed
     * straight back.
     */
    public static Comment readComment(String data) {
        return new ORMJson().readCommentFromJSON(data);
    }

    public static Comment[] readCommentArray(String data) {
        return new ORMJson().readCommentArrayFromJSON(data);
    }

    public static String serializeArrayToJSON(Comment[] target, int kind) {
        return new ORMJson().serializeCommentArrayToJSON(target, kind);
    }

    public native String serializeTagBridgeToJSON(TagBridge tagBridge, int kind);
    public native String serializeTagBridgeArrayToJSON(TagBridge[] tagBridges, int kind);

    public native TagBridge[] readTagBridgeArrayFromJSON(String data);
    public native TagBridge readTagBridgeFromJSON(String data);

    /**
     * The default-kind overload used by TagBridge.writeToParcel.
     */
    public static String serialize(TagBridge target) {
        return new ORMJson().serializeTagBridgeToJSON(target, 0);
    }

    public static String serialize(TagBridge target, int kind) {
        return new ORMJson().serializeTagBridgeToJSON(target, kind);
    }

    /**
     * Used by TagBridge.readFromParcel, which reads back the string written by
     * serialize(TagBridge).
     */
    public static TagBridge readTagBridge(String data) {
        return new ORMJson().readTagBridgeFromJSON(data);
    }

    public static TagBridge[] readTagBridgeArray(String data) {
        return new ORMJson().readTagBridgeArrayFromJSON(data);
    }

    public static String serializeArrayToJSON(TagBridge[] target, int kind) {
        return new ORMJson().serializeTagBridgeArrayToJSON(target, kind);
    }

    public native String serializeImageToJSON(Image image, int kind);
    public native String serializeImageArrayToJSON(Image[] images, int kind);

    public native Image[] readImageArrayFromJSON(String data);
    public native Image readImageFromJSON(String data);

    /**
     * Image helpers mirror the others. Calling serialize(null) without a cast is likewise
     * ambiguous among the one-argument overloads.
     */
    public static String serialize(Image target) {
        return new ORMJson().serializeImageToJSON(target, 0);
    }

    public static String serialize(Image target, int kind) {
        return new ORMJson().serializeImageToJSON(target, kind);
    }

    public static Image readImage(String data) {
        return new ORMJson().readImageFromJSON(data);
    }

    public static Image[] readImageArray(String data) {
        return new ORMJson().readImageArrayFromJSON(data);
    }

    public static String serializeArrayToJSON(Image[] target, int kind) {
        return new ORMJson().serializeImageArrayToJSON(target, kind);
    }

    public native String serializeUploadMetadataToJSON(UploadMetadata uploadMetadata, int kind);
    public native String serializeUploadMetadataArrayToJSON(UploadMetadata[] uploadMetadatas, int kind);

    public native UploadMetadata[] readUploadMetadataArrayFromJSON(String data);
    public native UploadMetadata readUploadMetadataFromJSON(String data);

    /**
     * UploadMetadata helpers use the same forwarding scheme, with kind 0 as the default.
     */
    public static String serialize(UploadMetadata target) {
        return new ORMJson().serializeUploadMetadataToJSON(target, 0);
    }

    public static String serialize(UploadMetadata target, int kind) {
        return new ORMJson().serializeUploadMetadataToJSON(target, kind);
    }

    public static UploadMetadata readUploadMetadata(String data) {
        return new ORMJson().readUploadMetadataFromJSON(data);
    }

    public static UploadMetadata[] readUploadMetadataArray(String data) {
        return new ORMJson().readUploadMetadataArrayFromJSON(data);
    }

    public static String serializeArrayToJSON(UploadMetadata[] target, int kind) {
        return new ORMJson().serializeUploadMetadataArrayToJSON(target, kind);
    }

    public native String serializeRatingToJSON(Rating rating, int kind);
    public native String serializeRatingArrayToJSON(Rating[] ratings, int kind);

    public native Rating[] readRatingArrayFromJSON(String data);
    public native Rating readRatingFromJSON(String data);

    /**
     * Called from Rating.writeToParcel; its output must be readable by readRating for a parcel
     * round trip to work.
     */
    public static String serialize(Rating target) {
        return new ORMJson().serializeRatingToJSON(target, 0);
    }

    public static String serialize(Rating target, int kind) {
        return new ORMJson().serializeRatingToJSON(target, kind);
    }

    public static Rating readRating(String data) {
        return new ORMJson().readRatingFromJSON(data);
    }

    public static Rating[] readRatingArray(String data) {
        return new ORMJson().readRatingArrayFromJSON(data);
    }

    public static String serializeArrayToJSON(Rating[] target, int kind) {
        return new ORMJson().serializeRatingArrayToJSON(target, kind);
    }

    public native String serializeStaticToJSON(Static item, int kind);
    public native String serializeStaticArrayToJSON(Static[] statics, int kind);

    public native Static[] readStaticArrayFromJSON(String data);
    public native Static readStaticFromJSON(String data);

    /**
     * Called from Static.writeToParcel with kind 0.
     */
    public static String serialize(Static target) {
        return new ORMJson().serializeStaticToJSON(target, 0);
    }

    public static String serialize(Static target, int kind) {
        return new ORMJson().serializeStaticToJSON(target, kind);
    }

    public static Static readStatic(String data) {
        return new ORMJson().readStaticFromJSON(data);
    }

    /**
     * Returns the native array as is; its length and any null elements are decided natively.
     */
    public static Static[] readStaticArray(String data) {
        return new ORMJson().readStaticArrayFromJSON(data);
    }

    public static String serializeArrayToJSON(Static[] target, int kind) {
        return new ORMJson().serializeStaticArrayToJSON(target, kind);
    }

}
