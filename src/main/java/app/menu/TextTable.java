/*
 * Reads columns from text table resources. readColumn opens its own reader for a single pass,
 * while lookupText keeps one static reader open and reopens it only for a different resource;
 * close releases it. Failures print a stack trace and give null or partial results.
 */
package app.menu;

import RenroNex.TableReader;

public final class TextTable {

	private static TableReader reader;

	private static String readerPath;

	/**
	 * 读取文本文件的表格一列
	 */
	public static String[] readColumn(String resid, int column) {
		String[] value = null;
		
		try {
			// This local shadows the static field, so the cached lookup reader is untouched.
			TableReader reader = TableReader.open(resid);
			if (reader != null) {
				int len = reader.rowCount();
				
				value = new String[len];
				
				for (int i = 0; i < len; i++) {
					String[] data = reader.getRow(i);
					// Rows shorter than the column leave a null entry.
					if (column < data.length) {
						value[i] = data[column];
					}
				}

				reader.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return value;
	}

	public static String lookupText(String resid, String key, int column) {
		String text = null;
		String[] data = null;
		
		if (key == null) {
			return null;
		}

		try {
			if (reader != null) {
				// readerPath is set together with reader, so it is non-null here.
				if (!readerPath.equals(resid)) {
					close();
					reader = TableReader.open(resid);
					readerPath = resid;
				}
			} else {
				reader = TableReader.open(resid);
				readerPath = resid;
			}

			if (reader != null) {
				data = reader.lookup(key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (data != null && column < data.length) {
			text = data[column];
		}
		return text;
	}

	/**
	 * 关闭文件
	 */
	public static void close() {
		if (reader != null) {
			reader.close();
			reader = null;
		}
	}

}
