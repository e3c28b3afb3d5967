// KeyPredicate's natives, and the SQL compiled from a predicate.
#include "nativ.h"

#include <deque>

namespace nativ {

// A relation: its owner model, name, the table that holds it, the column naming the owner and the
// column naming the target. A bridge relation keeps, by default, the rows linked to every input.
struct Relation { int id; int owner; const char* name; int table; const char* ownerColumn; const char* targetColumn; bool bridge; };
static const Relation relations[] = {
	{0x03000004, IMAGE, "comments", COMMENT, "parent_id", "pid", false},
	{0x03000005, IMAGE, "ratings", RATING, "image_id", "pid", false},
	{0x00020000, TAG, nullptr, TAG_BRIDGE, "tag_id", "image_id", true},
	{0x40020000, TAG, nullptr, TAG_BRIDGE, "tag_id", "pid", false},
};

static const Relation& relation(int id) {
	for (const Relation& r : relations)
		if (r.id == id) return r;
	throw Error("unknown relation id " + std::to_string(id));
}

json* predicate(JNIEnv* env, jobject keyPredicate) {
	json* p = reinterpret_cast<json*>(getHandle(env, keyPredicate, "nativeHandle"));
	if (!p) {
		p = new json(json::object());
		setHandle(env, keyPredicate, "nativeHandle", reinterpret_cast<jlong>(p));
	}
	return p;
}

static std::string placeholders(Sql& sql, const json& values) {
	std::string text;
	for (auto& v : values) {
		text += text.empty() ? "?" : ",?";
		sql.args.push_back(v);
	}
	return text;
}

static Sql conditions(const json& kp, int model, bool remote) {
	Sql sql;
	std::vector<std::string> parts;
	if (kp.contains("keys")) parts.push_back("\"pid\" IN (" + placeholders(sql, kp["keys"]) + ")");
	if (kp.contains("relation")) {
		const Relation& r = relation(kp["relation"]);
		bool inverse = kp["inverse"];
		std::string from = quoted(inverse ? r.targetColumn : r.ownerColumn), to = quoted(inverse ? r.ownerColumn : r.targetColumn);
		std::string part = "\"pid\" IN (SELECT " + to + " FROM " + quoted(models[r.table].name) + " WHERE " + from +
		                   " IN (" + placeholders(sql, kp["inputs"]) + ")";
		if (r.bridge && !kp.value("or", false)) {
			std::set<std::string> distinct;
			for (auto& input : kp["inputs"])
				if (input.is_string()) distinct.insert(input.get<std::string>());
			part += " GROUP BY " + to + " HAVING COUNT(DISTINCT " + from + ") = ?";
			sql.args.push_back(distinct.size());
		}
		parts.push_back(part + ")");
	}
	for (auto& w : kp.value("where", json::array())) {
		parts.push_back("(" + w["sql"].get<std::string>() + ")");
		for (auto& a : w["args"]) sql.args.push_back(a);
	}
	if (remote && kp.contains("search")) {
		std::string search;
		for (int i = 0; i < models[model].count; i++) {
			if (models[model].fields[i].type != S) continue;
			search += (search.empty() ? "" : " OR ") + quoted(models[model].fields[i].name) + " LIKE ?";
			sql.args.push_back("%" + kp["search"].get<std::string>() + "%");
		}
		parts.push_back(search.empty() ? "0" : "(" + search + ")");
	}
	for (auto& part : parts) sql.text += (sql.text.empty() ? "" : " AND ") + part;
	if (sql.text.empty()) sql.text = "1";
	return sql;
}

static std::string order(const json& kp) {
	if (!kp.contains("order")) return "";
	return kp["order"].get<std::string>() + (kp.value("desc", false) ? " DESC" : "");
}

Sql sql(const Select& s, const std::string& what) {
	Sql result{"SELECT " + what + " FROM " + quoted(models[s.model].name) + " WHERE " + s.where.text +
	           (s.order.empty() ? "" : " ORDER BY " + s.order) + " LIMIT ? OFFSET ?", s.where.args};
	result.args.push_back(s.limit);
	result.args.push_back(s.offset);
	return result;
}

// The condition on model sub's rows related through the relation named name to the pids that
// main selects from mainModel.
static Sql related(const Sql& main, int mainModel, const std::string& name, int sub) {
	for (const Relation& r : relations)
		if (r.name && name == r.name && r.owner == mainModel && r.table == sub)
			return Sql{quoted(r.ownerColumn) + " IN (" + main.text + ")", main.args};
	throw Error("no relation " + name + " from " + models[mainModel].name + " to " +
	            (sub < 0 ? "an unknown model" : models[sub].name));
}

std::vector<Select> selects(const json& kp, int model, bool remote, const std::string& id, const std::vector<Sub>& subs) {
	std::vector<Select> result{{id, model, conditions(kp, model, remote), order(kp), kp.value("limit", -1LL), kp.value("offset", 0LL)}};
	Sql pids = sql(result[0], "\"pid\"");
	for (const Sub& s : subs) {
		int sub = modelIndex(s.subgraph);
		result.push_back({s.name, sub, related(pids, model, s.relationship, sub), "", s.limit, s.offset});
	}
	return result;
}

// Runs f on the predicate's state and returns the predicate, for chaining.
template <class Fn> static jobject build(JNIEnv* env, jobject thiz, Fn f) {
	guarded<void>(env, [&] { f(*predicate(env, thiz)); });
	return thiz;
}

static void deconstruct(JNIEnv* env, jobject thiz) {
	delete reinterpret_cast<json*>(getHandle(env, thiz, "nativeHandle"));
}

static void normal(JNIEnv* env, jobject thiz) {
	build(env, thiz, [](json& p) { p = json::object(); });
}

static void primaryKeys(JNIEnv* env, jobject thiz, jobjectArray uids) {
	build(env, thiz, [&](json& p) {
		json keys = json::array();
		for (jsize i = 0; uids && i < env->GetArrayLength(uids); i++) keys.push_back(guidValue(env, env->GetObjectArrayElement(uids, i)));
		p = {{"keys", keys}};
	});
}

template <int M, bool Inverse> static void relationKeys(JNIEnv* env, jobject thiz, jint id, jobjectArray inputs) {
	build(env, thiz, [&](json& p) {
		relation(id);
		json pids = json::array();
		for (jsize i = 0; inputs && i < env->GetArrayLength(inputs); i++) pids.push_back(pidOf(env, env->GetObjectArrayElement(inputs, i), M));
		p = {{"relation", id}, {"inverse", Inverse}, {"inputs", pids}};
	});
}

static jobject orderBy(JNIEnv* env, jobject thiz, jstring field, jboolean descending) {
	return build(env, thiz, [&](json& p) {
		p["order"] = str(env, field);
		p["desc"] = bool(descending);
	});
}

static jobject whereGUID(JNIEnv* env, jobject thiz, jstring sql, jobject guid) {
	return build(env, thiz, [&](json& p) {
		json args = json::array();
		if (guid) args.push_back(guidValue(env, guid));
		p["where"].push_back({{"sql", str(env, sql)}, {"args", args}});
	});
}

static jobject where(JNIEnv* env, jobject thiz, jstring sql) {
	return whereGUID(env, thiz, sql, nullptr);
}

static jobject limit(JNIEnv* env, jobject thiz, jint count) {
	return build(env, thiz, [&](json& p) { p["limit"] = count; });
}

static jobject offset(JNIEnv* env, jobject thiz, jint count) {
	return build(env, thiz, [&](json& p) { p["offset"] = count; });
}

static jobject logicalOr(JNIEnv* env, jobject thiz, jboolean isOr) {
	return build(env, thiz, [&](json& p) { p["or"] = bool(isOr); });
}

static jobject externalSearch(JNIEnv* env, jobject thiz, jstring query) {
	return build(env, thiz, [&](json& p) { p["search"] = str(env, query); });
}

static jstring serialize(JNIEnv* env, jobject thiz) {
	return jstr(env, dump(*predicate(env, thiz)));
}

static void deserialize(JNIEnv* env, jobject thiz, jstring data) {
	build(env, thiz, [&](json& p) { p = json::parse(str(env, data)); });
}

template <int M> static void addModel(std::vector<JNINativeMethod>& methods, std::deque<std::string>& names) {
	std::string name = models[M].name;
	const std::string& array = names.emplace_back("(I[L" + className(M) + ";)V");
	methods.push_back({(char*)names.emplace_back("nativePrimaryKeysOn" + name).c_str(), (char*)"([Lin/melterex/nativ/ORMGuid;)V", (void*)primaryKeys});
	methods.push_back({(char*)names.emplace_back("nativeRelationKeysOn" + name).c_str(), (char*)array.c_str(), (void*)relationKeys<M, false>});
	methods.push_back({(char*)names.emplace_back("nativeInverseRelationsOn" + name).c_str(), (char*)array.c_str(), (void*)relationKeys<M, true>});
}

void registerPredicate(JNIEnv* env) {
	std::vector<JNINativeMethod> methods = {
		{(char*)"deconstruct", (char*)"()V", (void*)deconstruct},
		{(char*)"nativeNormalKeyPredicate", (char*)"()V", (void*)normal},
		{(char*)"orderBy", (char*)"(Ljava/lang/String;Z)Lin/melterex/nativ/KeyPredicate;", (void*)orderBy},
		{(char*)"where", (char*)"(Ljava/lang/String;)Lin/melterex/nativ/KeyPredicate;", (void*)where},
		{(char*)"whereGUID", (char*)"(Ljava/lang/String;Lin/melterex/nativ/ORMGuid;)Lin/melterex/nativ/KeyPredicate;", (void*)whereGUID},
		{(char*)"limit", (char*)"(I)Lin/melterex/nativ/KeyPredicate;", (void*)limit},
		{(char*)"offset", (char*)"(I)Lin/melterex/nativ/KeyPredicate;", (void*)offset},
		{(char*)"bridgeRelationshipIsLogicalOr", (char*)"(Z)Lin/melterex/nativ/KeyPredicate;", (void*)logicalOr},
		{(char*)"externalSearch", (char*)"(Ljava/lang/String;)Lin/melterex/nativ/KeyPredicate;", (void*)externalSearch},
		{(char*)"serialize", (char*)"()Ljava/lang/String;", (void*)serialize},
		{(char*)"deserialize", (char*)"(Ljava/lang/String;)V", (void*)deserialize},
	};
	std::deque<std::string> names;
	forEachModel([&](auto m) { addModel<m>(methods, names); });
	registerNatives(env, "in/melterex/nativ/KeyPredicate", methods);
}

}  // namespace nativ
