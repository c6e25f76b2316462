/*
 * Adds nothing to ImageInfoDetailJson, so notice details parse exactly as it does.
 */
package cn.ixrira.data.json;

public class NoticeDetailJson extends ImageInfoDetailJson {
	
}
