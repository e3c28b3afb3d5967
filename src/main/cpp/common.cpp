// Loading of the library, shared helpers and ORMGuid's natives.
#include "nativ.h"

#include <map>
#include <random>

namespace nativ {

static std::mutex globalLock;
static std::string logTag = "ORawrM";

int modelIndex(const std::string& name) {
	for (int i = 0; i < MODEL_COUNT; i++)
		if (name == models[i].name) return i;
	return -1;
}

std::string className(int model) {
	return std::string("in/melterex/nativ/") + models[model].name;
}

std::string str(JNIEnv* env, jstring s) {
	if (!s) return "";
	jsize n = env->GetStringLength(s);
	std::u16string u(n, u'\0');
	env->GetStringRegion(s, 0, n, reinterpret_cast<jchar*>(&u[0]));
	std::string out;
	for (size_t i = 0; i < u.size(); i++) {
		unsigned long c = u[i];
		if (c >= 0xD800 && c < 0xDC00 && i + 1 < u.size() && u[i + 1] >= 0xDC00 && u[i + 1] < 0xE000)
			c = 0x10000 + ((c - 0xD800) << 10) + (u[++i] - 0xDC00);
		if (c < 0x80) {
			out += char(c);
		} else if (c < 0x800) {
			out += char(0xC0 | (c >> 6));
			out += char(0x80 | (c & 0x3F));
		} else if (c < 0x10000) {
			out += char(0xE0 | (c >> 12));
			out += char(0x80 | ((c >> 6) & 0x3F));
			out += char(0x80 | (c & 0x3F));
		} else {
			out += char(0xF0 | (c >> 18));
			out += char(0x80 | ((c >> 12) & 0x3F));
			out += char(0x80 | ((c >> 6) & 0x3F));
			out += char(0x80 | (c & 0x3F));
		}
	}
	return out;
}

jstring jstr(JNIEnv* env, const std::string& s) {
	std::u16string u;
	for (size_t i = 0; i < s.size();) {
		unsigned char b = s[i];
		int extra = b >= 0xF0 ? 3 : b >= 0xE0 ? 2 : b >= 0xC0 ? 1 : 0;
		unsigned long c = extra ? b & (0x3F >> extra) : b;
		for (int k = 1; k <= extra && i + k < s.size(); k++) c = (c << 6) | (s[i + k] & 0x3F);
		i += extra + 1;
		if (c >= 0x10000) {
			u += char16_t(0xD800 + ((c - 0x10000) >> 10));
			u += char16_t(0xDC00 + ((c - 0x10000) & 0x3FF));
		} else {
			u += char16_t(c);
		}
	}
	return env->NewString(reinterpret_cast<const jchar*>(u.data()), u.size());
}

jclass cls(JNIEnv* env, const std::string& name) {
	static std::map<std::string, jclass> cache;
	std::lock_guard<std::mutex> guard(globalLock);
	auto it = cache.find(name);
	if (it != cache.end()) return it->second;
	jclass local = env->FindClass(name.c_str());
	if (!local) return nullptr;
	jclass global = static_cast<jclass>(env->NewGlobalRef(local));
	env->DeleteLocalRef(local);
	return cache[name] = global;
}

jlong getHandle(JNIEnv* env, jobject obj, const char* field) {
	return env->GetLongField(obj, env->GetFieldID(env->GetObjectClass(obj), field, "J"));
}

void setHandle(JNIEnv* env, jobject obj, const char* field, jlong value) {
	env->SetLongField(obj, env->GetFieldID(env->GetObjectClass(obj), field, "J"), value);
}

void registerNatives(JNIEnv* env, const std::string& className, const std::vector<JNINativeMethod>& methods) {
	if (env->RegisterNatives(cls(env, className), methods.data(), methods.size()) != JNI_OK)
		throw Error("cannot register the natives of " + className);
}

void logError(JNIEnv* env, const std::string& msg) {
	std::string tag;
	{
		std::lock_guard<std::mutex> guard(globalLock);
		tag = logTag;
	}
	jclass log = cls(env, "android/util/Log");
	jmethodID e = env->GetStaticMethodID(log, "e", "(Ljava/lang/String;Ljava/lang/String;)I");
	env->CallStaticIntMethod(log, e, jstr(env, tag), jstr(env, msg));
	if (env->ExceptionCheck()) env->ExceptionClear();
}

void throwError(JNIEnv* env, const std::string& msg) {
	logError(env, msg);
	env->ThrowNew(cls(env, "in/melterex/nativ/ORMException"), msg.c_str());
}

void setLogTag(const std::string& tag) {
	std::lock_guard<std::mutex> guard(globalLock);
	logTag = tag;
}

std::string guidText(unsigned long long high, unsigned long long low) {
	char buf[40];
	snprintf(buf, sizeof buf, "%08llX-%04llX-%04llX-%04llX-%012llX", high >> 32, (high >> 16) & 0xFFFF,
	         high & 0xFFFF, low >> 48, low & 0xFFFFFFFFFFFFULL);
	return buf;
}

bool parseGuid(const std::string& text, unsigned long long& high, unsigned long long& low) {
	std::string hex;
	for (char c : text) {
		if (c == '-') continue;
		if (!isxdigit(static_cast<unsigned char>(c))) return false;
		hex += c;
	}
	if (hex.size() != 32) return false;
	high = std::stoull(hex.substr(0, 16), nullptr, 16);
	low = std::stoull(hex.substr(16), nullptr, 16);
	return true;
}

static jfieldID guidField(JNIEnv* env, const char* name) {
	return env->GetFieldID(cls(env, "in/melterex/nativ/ORMGuid"), name, "J");
}

json guidValue(JNIEnv* env, jobject guid) {
	if (!guid) return nullptr;
	return guidText(env->GetLongField(guid, guidField(env, "high")), env->GetLongField(guid, guidField(env, "low")));
}

jobject newGuid(JNIEnv* env, const json& text) {
	unsigned long long high = 0, low = 0;
	if (!text.is_string()) return nullptr;
	parseGuid(text.get<std::string>(), high, low);
	jclass c = cls(env, "in/melterex/nativ/ORMGuid");
	return env->NewObject(c, env->GetMethodID(c, "<init>", "(JJ)V"), (jlong)high, (jlong)low);
}

std::string randomGuid() {
	static thread_local std::mt19937_64 random{std::random_device{}()};
	unsigned long long high = random();
	return guidText(high, random());
}

static jstring guidToString(JNIEnv* env, jobject thiz) {
	return jstr(env, guidValue(env, thiz).get<std::string>());
}

static void guidReadFromString(JNIEnv* env, jobject thiz, jstring data) {
	unsigned long long high, low;
	if (data && parseGuid(str(env, data), high, low)) {
		env->SetLongField(thiz, guidField(env, "high"), high);
		env->SetLongField(thiz, guidField(env, "low"), low);
	}
}

void registerGuid(JNIEnv* env) {
	registerNatives(env, "in/melterex/nativ/ORMGuid", {
		{(char*)"toString", (char*)"()Ljava/lang/String;", (void*)guidToString},
		{(char*)"readFromString", (char*)"(Ljava/lang/String;)V", (void*)guidReadFromString},
	});
}

}  // namespace nativ

// Registers every native method with its class; the library is loaded by ORMDatastore.
JNIEXPORT jint JNI_OnLoad(JavaVM* vm, void*) {
	JNIEnv* env;
	if (vm->GetEnv(reinterpret_cast<void**>(&env), JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
	try {
		nativ::registerGuid(env);
		nativ::registerModels(env);
		nativ::registerPredicate(env);
		nativ::registerDatastore(env);
		nativ::registerRemote(env);
	} catch (const nativ::Error& e) {
		fprintf(stderr, "nativ: %s\n", e.what());
		return JNI_ERR;
	}
	return JNI_VERSION_1_6;
}
