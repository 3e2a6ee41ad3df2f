/*
 * Stand-in for the native library "Gui" of the dispatcher: its tray icon, a Windows DLL that this
 * machine can't have. It prints the icon's state on standard output. Built by stubs/build.sh.
 */
#include <jni.h>
#include <stdio.h>

static void show(const char *state)
{
	printf("tray icon: %s\n", state);
	fflush(stdout);
}

JNIEXPORT void JNICALL Java_Gui_init(JNIEnv *env, jobject self)
{
	show("closed");
}

JNIEXPORT void JNICALL Java_Gui_openConnection(JNIEnv *env, jobject self)
{
	show("open");
}

JNIEXPORT void JNICALL Java_Gui_closeConnection(JNIEnv *env, jobject self)
{
	show("closed");
}
