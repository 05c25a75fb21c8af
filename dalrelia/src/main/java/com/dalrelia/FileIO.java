package com.dalrelia;

import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;

import java.io.FileReader;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public class FileIO {
	
	/**
	 * Reading uid-filepath-pairs from file.
	 * 
	 * @return HashMap<String, String> containing uid and filepath pairs.
	 * 		   Map = null if errors occur
	 */
	public static HashMap<String, String> open(String path) {
		List<String[]> data = null;
		try (FileReader fr = new FileReader(path)) {
			/*
			 * read uid and filepaths
			 */
		    // The first line of the file is a header row and is skipped.
		    CSVReader csvReader = new CSVReaderBuilder(fr).withSkipLines(1).build();
		    data  = csvReader.readAll();
		} catch (Exception e) {
			Log.log(e);
			return null;
		} 
		
		/*
		 * fill map
		 */
		HashMap<String, String> map = new HashMap<String, String>();
		// Only rows with exactly two non-empty fields are kept. If a uid appears twice, the later
		// row wins.
		for(String[] s : data) {
			// ensure that line is not empty
			if(s.length == 2 && !s[0].isEmpty() && !s[1].isEmpty()) {
				// filepath must be strip() because it has a white space "uid, filepath".
				map.put(s[0].strip(), s[1].strip());
			}
		}
		return map;
	}
	
	/**
	 * Reading properties from file.
	 * 
	 * @return properties.
	 */
	public static Properties openProperties(String path) {
		Properties properties = new Properties();
		try (FileReader fr = new FileReader(path)) {
			properties.load(fr);
		} catch (Exception e) {
			Log.log(e);
		}
		// If loading fails, an empty Properties is returned, so callers fall back to their
		// defaults.
		return properties;
	}

}
