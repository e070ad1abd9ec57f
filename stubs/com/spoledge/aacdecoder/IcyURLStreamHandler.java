// Stand-in for the native decoder library's handler of icy:// addresses: it opens the same address over HTTP.
package com.spoledge.aacdecoder;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class IcyURLStreamHandler extends URLStreamHandler {

	protected URLConnection openConnection(URL url) throws IOException {
		return new URL("http", url.getHost(), url.getPort(), url.getFile()).openConnection();
	}
}
