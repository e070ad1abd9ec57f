// Stand-in for the native AAC/MP3 decoder library's callback interface: the callbacks MultiPlayer (stand-in) calls.
package com.spoledge.aacdecoder;

public interface PlayerCallback {

	void playerStarted();

	void playerStopped(int perf);

	void playerException(Throwable t);

	String playerMetadata(String key, String value);
}
