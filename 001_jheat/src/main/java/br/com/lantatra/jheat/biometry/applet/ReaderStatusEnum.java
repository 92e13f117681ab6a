/*
 * Reader states, each with a Portuguese message, a text color and an icon from
 * BiometricAppletInterface. Pending states use black with the waiting icon, success states green
 * with the ok icon, failures red with the error icon.
 */
package br.com.lantatra.jheat.biometry.applet;

import java.awt.Color;

import javax.swing.ImageIcon;

public enum ReaderStatusEnum {
	WAITING("Aguardando Leitor...", Color.BLACK, BiometricAppletInterface.waitingIcon), 
	UNPLUGGED("Leitor desligado.", Color.BLACK, BiometricAppletInterface.waitingIcon), 
	ACQUIRING("Lendo digital...", Color.BLACK, BiometricAppletInterface.waitingIcon), 
	/**
	 * Color.decode parses the hex string into an RGB color once, when the enum is initialized.
	 */
	READ_ACCEPTED("Leitura Aceita.", Color.decode("#00cc00"), BiometricAppletInterface.okIcon), 
	OK("Ok", Color.decode("#00cc00"), BiometricAppletInterface.okIcon), 
	READ_REFUSED("Leitura Recusada.", Color.decode("#cc0000"), BiometricAppletInterface.errorIcon), 
	ERROR("Erro.", Color.decode("#cc0000"), BiometricAppletInterface.errorIcon),
	/**
	 * Set after a template is extracted, yet shown like a pending state, in black with the waiting
	 * icon.
	 */
	ACQUIRED("Digital Lida.", Color.BLACK, BiometricAppletInterface.waitingIcon), 
	;
	
	private String description;
	private Color color;
	private ImageIcon icon;

	private ReaderStatusEnum(String description, Color color, ImageIcon icon) {
		this.description = description;
		this.color = color;
		this.icon = icon;
	}
	
	public String getDescription() {
		return description;
	}

	public Color getColor() {
		return color;
	}

	public ImageIcon getIcon() {
		return icon;
	}

}
