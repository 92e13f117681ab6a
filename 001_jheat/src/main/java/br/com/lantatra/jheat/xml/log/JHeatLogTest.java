/*
 * Runs a concurrency test of the log. main creates one instance, and startTest launches 100
 * JHeatLogTestThread workers numbered 1 to 100, passing each a reference to this instance.
 * makeWait can block a caller on that worker's monitor for a random time.
 */
package br.com.lantatra.jheat.xml.log;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class JHeatLogTest {
	private static final int MAX_THREADS = 100;
	public static final int MAX_INTERVAL = 72;
	public static List<Timer> timers;
	
	public static void main(String[] args){
		JHeatLogTest logTest = new JHeatLogTest();
		logTest.startTest();
	}
	
	public void startTest(){
		timers = new ArrayList<Timer>(MAX_THREADS);
		
		for (int i = 0; i < MAX_THREADS; i++){
			System.out.println(new StringBuilder("Criando Timer ")
			.append((i+1)).toString());
			JHeatLogTestThread thread = new JHeatLogTestThread(this, (i+1));
			thread.start();
		}
	}
	
	public void makeWait(JHeatLogTestThread thread) {
		try {
			synchronized (thread) {
				// The timeout is between 0 and 72000 ms; for example, a random value of 0.5 gives
				// 36000 ms. The lock on thread must be held for wait() to be legal.
				thread.wait((long)(1000 * Math.random() * MAX_INTERVAL));
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
	}
}
