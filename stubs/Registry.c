/*
 * Stand-in for the native library "Registry" of the dispatcher: it read the Windows registry,
 * which this machine doesn't have. getRegValue answers the value stored for a key and a name in
 * the plain text file registry.txt of the run folder, one "key<TAB>name<TAB>value" a line, and
 * null where there is none. Built by stubs/build.sh.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

JNIEXPORT jstring JNICALL Java_Registry_getRegValue(JNIEnv *env, jobject self, jstring jkey, jstring jid)
{
	const char *key = (*env)->GetStringUTFChars(env, jkey, NULL);
	const char *id = (*env)->GetStringUTFChars(env, jid, NULL);
	jstring value = NULL;
	char line[4096];
	FILE *f = fopen("registry.txt", "r");
	while (f && !value && fgets(line, sizeof line, f)) {
		line[strcspn(line, "\r\n")] = 0;
		char *name = strchr(line, '\t');
		char *data = name ? strchr(name + 1, '\t') : NULL;
		if (!data)
			continue;
		*name++ = 0;
		*data++ = 0;
		if (!strcmp(line, key) && !strcmp(name, id))
			value = (*env)->NewStringUTF(env, data);
	}
	if (f)
		fclose(f);
	(*env)->ReleaseStringUTFChars(env, jkey, key);
	(*env)->ReleaseStringUTFChars(env, jid, id);
	return value;
}
