/*
 * Serializable record of one photo's folder, name and URI.
 */
package net.welrato.cjroic.photomove.storage;

import java.io.Serializable;

public class MediaFile implements Serializable {

	private String FOLDER;
	private String NAME;
	private String PATH;
	private String URI;

	public MediaFile(String folder, String name, String uri){
		URI = uri;
		FOLDER = folder;
		NAME = name;
		// The URI up to its last '/', so "/a/b/c.jpg" gives "/a/b". A URI with no '/' throws here.
		PATH = uri.substring(0, uri.lastIndexOf('/'));
	}

	public String getName(){
		return NAME;
	}

	public String getPath(){
		return PATH;
	}

	public String getUri(){
		return URI;
	}
}
