/*
 * A worker thread that stresses JHeatLog with random entries. The static block fills a shared list
 * of 59 CRUD, flow, login and report actions, and a word pool read from a text file. Each thread
 * builds its own JHeatLog in run. It then sends 40 logTest calls, each with a random action, a
 * random change map and random session parameters, and spins for up to 72 seconds between calls.
 * All random words come from the shared pool, so an empty pool makes the first word lookup throw.
 */
package br.com.lantatra.jheat.xml.log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JHeatLogTestThread extends Thread {

	/**
	 * Tags console lines, the log's label arguments, and every generated word; thread 7 and the
	 * word "abc" give "abc7".
	 */
	private int threadNum;
	private JHeatLogTest waiter;
	
	private static List<JHeatLogActionEnum> logActions;
	private static List<String> words;
	private static final int MAX_LINES = 40;
	/**
	 * Messages still to send; starts at MAX_LINES and drops only after a successful logTest call.
	 */
	private int mensagens;
	
	static{
		// Only these actions are drawn at random; the general and startup events and the logout
		// events are left out.
		logActions = new ArrayList<JHeatLogActionEnum>();
		
		logActions.add(JHeatLogActionEnum.CRUD_ADDITEM);
		logActions.add(JHeatLogActionEnum.CRUD_ADDITEM_EXCEPTION);
		logActions.add(JHeatLogActionEnum.CRUD_ADDOBJECT);
		logActions.add(JHeatLogActionEnum.CRUD_ADDOBJECT_EXCEPTION);
		logActions.add(JHeatLogActionEnum.CRUD_DELETE);
		logActions.add(JHeatLogActionEnum.CRUD_DELETE_EXCEPTION);
		logActions.add(JHeatLogActionEnum.CRUD_END);
		logActions.add(JHeatLogActionEnum.CRUD_EXCEPTION);
		logActions.add(JHeatLogActionEnum.CRUD_INSERT);
		logActions.add(JHeatLogActionEnum.CRUD_LOAD_COLLECTION);
		logActions.add(JHeatLogActionEnum.CRUD_REMOVEITEM);
		logActions.add(JHeatLogActionEnum.CRUD_REMOVEITEM_EXCEPTION);
		logActions.add(JHeatLogActionEnum.CRUD_REMOVEOBJECT);
		logActions.add(JHeatLogActionEnum.CRUD_REMOVEOBJECT_EXCEPTION);
		logActions.add(JHeatLogActionEnum.CRUD_START);
		logActions.add(JHeatLogActionEnum.CRUD_UPDATE);
		logActions.add(JHeatLogActionEnum.CRUD_USER_EXCEPTION);
		logActions.add(JHeatLogActionEnum.CRUD_VALIDATION);
		logActions.add(JHeatLogActionEnum.CRUD_VALIDATION_ERROR);
		logActions.add(JHeatLogActionEnum.CRUD_VALIDATION_EXCEPTION);
		logActions.add(JHeatLogActionEnum.CRUD_VIEW);
		logActions.add(JHeatLogActionEnum.FLOW_ACTION);
		logActions.add(JHeatLogActionEnum.FLOW_ADDITEM);
		logActions.add(JHeatLogActionEnum.FLOW_ADDITEM_EXCEPTION);
		logActions.add(JHeatLogActionEnum.FLOW_ADDOBJECT);
		logActions.add(JHeatLogActionEnum.FLOW_ADDOBJECT_EXCEPTION);
		logActions.add(JHeatLogActionEnum.FLOW_END);
		logActions.add(JHeatLogActionEnum.FLOW_EXCEPTION);
		logActions.add(JHeatLogActionEnum.FLOW_REMOVEITEM);
		logActions.add(JHeatLogActionEnum.FLOW_REMOVEITEM_EXCEPTION);
		logActions.add(JHeatLogActionEnum.FLOW_REMOVEOBJECT);
		logActions.add(JHeatLogActionEnum.FLOW_REMOVEOBJECT_EXCEPTION);
		logActions.add(JHeatLogActionEnum.FLOW_START);
		logActions.add(JHeatLogActionEnum.FLOW_STEP);
		logActions.add(JHeatLogActionEnum.FLOW_USER_EXCEPTION);
		logActions.add(JHeatLogActionEnum.FLOW_VALIDATION_ERROR);
		logActions.add(JHeatLogActionEnum.FLOW_VALIDATION_EXCEPTION);
		logActions.add(JHeatLogActionEnum.LOGIN_ERROR);
		logActions.add(JHeatLogActionEnum.LOGIN_EXCEPTION);
		logActions.add(JHeatLogActionEnum.LOGIN_SUCCESS);
		logActions.add(JHeatLogActionEnum.LOGIN_TURINGTEST_FAILURE);
		logActions.add(JHeatLogActionEnum.LOGIN_USER_EXCEPTION);
		logActions.add(JHeatLogActionEnum.LOGIN_VALIDATION_ERROR);
		logActions.add(JHeatLogActionEnum.LOGIN_VALIDATION_EXCEPTION);
		logActions.add(JHeatLogActionEnum.REPORT_ADDITEM);
		logActions.add(JHeatLogActionEnum.REPORT_ADDITEM_EXCEPTION);
		logActions.add(JHeatLogActionEnum.REPORT_ADDOBJECT);
		logActions.add(JHeatLogActionEnum.REPORT_ADDOBJECT_EXCEPTION);
		logActions.add(JHeatLogActionEnum.REPORT_END);
		logActions.add(JHeatLogActionEnum.REPORT_EXCEPTION);
		logActions.add(JHeatLogActionEnum.REPORT_EXECUTE);
		logActions.add(JHeatLogActionEnum.REPORT_REMOVEITEM);
		logActions.add(JHeatLogActionEnum.REPORT_REMOVEITEM_EXCEPTION);
		logActions.add(JHeatLogActionEnum.REPORT_REMOVEOBJECT);
		logActions.add(JHeatLogActionEnum.REPORT_REMOVEOBJECT_EXCEPTION);
		logActions.add(JHeatLogActionEnum.REPORT_START);
		logActions.add(JHeatLogActionEnum.REPORT_USER_EXCEPTION);
		logActions.add(JHeatLogActionEnum.REPORT_VALIDATION_ERROR);
		logActions.add(JHeatLogActionEnum.REPORT_VALIDATION_EXCEPTION);
		
		// Filled once for all threads. Each line is split on single spaces, so two spaces in a row
		// add an empty string as a word.
		words = new ArrayList<String>();
		
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("C:\\excuses.txt"));
			
			String line;

			while ((line = reader.readLine()) != null) {
				String[] wordz = line.split(" ");
				
				for (String word : wordz){
					words.add(word);
				}
			}
			
		} catch (FileNotFoundException e) {
			System.out.println("ARQUIVO N\u00c3O ENCONTRADO");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("DEU PAU DE I/O");
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public JHeatLogTestThread(JHeatLogTest waiter, int threadNum){
		this.threadNum = threadNum;
		this.waiter = waiter;
		this.mensagens = MAX_LINES; 
	}

	@Override
	public void run() {
		
		// One JHeatLog per thread, so the threads write concurrently through separate instances.
		JHeatLog jheatLog = new JHeatLog("showInput", 
										 3, 
										 "C:\\", 
										 true, 
										 true, 
										 true,
										 true,
										 false, false, 
										 false, 
										 Arrays.asList(JHeatLogDivisionEnum.NONE), 
										 JHeatLogDivisionEnum.NONE);
		
		// Any exception from logTest or the wait ends this thread at once, and the remaining
		// messages are never sent.
		while (mensagens > 0){
			JHeatLogActionEnum action = getRandomAction();
			
			try {
				System.out.println(new StringBuilder("[Thread ")
				.append(this.threadNum)
				.append("] Chamando jheatLog.logTest() - ")
				.append(mensagens).toString());
				
				jheatLog.logTest(action, 
						new StringBuilder("thread ")
								.append(this.threadNum).toString(), 
						new StringBuilder("teste... ")
								.append(this.threadNum).toString(), 
								null, 
								getRandomChangesMap(action), 
								getSessionParams());
				
				mensagens--;
				
				
				// Pauses only after a successful call.
				br00t4ll_Wait();
			} catch (Exception e) {
				System.out.println(new StringBuilder("[Thread ")
				.append(this.threadNum)
				.append("] Explodiu...")
				.toString());
				e.printStackTrace();
				return;
			}
		}
	}
	
	public JHeatLogActionEnum getRandomAction(){
		// Math.random() is below 1, so the index stays in range; with 59 actions, 0.5 gives index
		// 29 (FLOW_REMOVEITEM_EXCEPTION).
		return logActions.get((int)(Math.random() * logActions.size()));
	}
	
	public Map<String, Map<String, String>> getRandomChangesMap(JHeatLogActionEnum logAction){
		Map<String, Map<String, String>> mapa = new HashMap<String, Map<String,String>>();
		
		// An even random number from 0 to 999 fills the map, about half the time; otherwise the
		// empty map is returned by the same final return.
		if (((int)(Math.random() * 1000)) % 2 == 0){
			// Between 0 and 49 attempts; a repeated random key overwrites an earlier entry, so the
			// map can end up smaller.
			int entradas = (int)(Math.random() * 50);
			
			for (int i = 0; i < entradas; i++){
				// Each outer entry holds a single-entry inner map from one random word to another,
				// all suffixed with the thread number.
				Map<String, String> mudanca = new HashMap<String, String>();
				mudanca.put(new StringBuilder()
					.append(this.getRandomWord())
					.append(this.threadNum)
					.toString()
					, 
					new StringBuilder()
					.append(this.getRandomWord())
					.append(this.threadNum)
					.toString());
				
				mapa.put(new StringBuilder()
							.append(this.getRandomWord())
							.append(this.threadNum)
							.toString(), mudanca);
			}
			
			return mapa;			
		}
		
		return mapa;
	}
	
	public List<String> getSessionParams(){
		List<String> lista = new ArrayList<String>();
		
		// Gives 0 to 4 random words, so the list may be empty.
		int j = (int)(Math.random() * 5);
		
		for (int i = 0; i < j; i++){
			lista.add(getRandomWord());
		}
		
		return lista;
	}
	
	public String getRandomWord(){
		return words.get((int)(Math.random() * words.size()));
	}

	public int getThreadNum() {
		return threadNum;
	}

	/**
	 * Changes the suffix used in all later console lines, log labels and generated words.
	 */
	public void setThreadNum(int threadNum) {
		this.threadNum = threadNum;
	}
	
	public void br00t4ll_Wait(){
		Date d = new Date();
		long porra = d.getTime();
		// The deadline lies 0 to 72000 ms ahead; for example, 0.25 adds 18000 ms.
		porra += (1000 * Math.random() * 72);
		long now = 0;
		
		while ((now = new Date().getTime()) < porra){};
	}

}
