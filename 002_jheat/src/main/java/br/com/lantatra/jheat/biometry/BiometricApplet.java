/*
 * Runs as a Swing applet that shows BiometricAuthPanel, reports fingerprint capture progress in
 * its status line and hands the captured template back as a string. init must run first, because
 * it obtains the GRHelper and creates the panel that the other methods use. acquireData stores the
 * template and picks the OK or ERROR status from its quality, and showAcquiredImage forwards
 * images to the panel. getTemplate and getQualityExtraction read the stored template, and destroy
 * shuts the SDK down through the helper. reportException swaps the content pane for an error
 * panel.
 */
package br.com.lantatra.jheat.biometry;

import br.com.lantatra.jheat.biometry.grfinger.GRHelper;

import com.griaule.grfingerjava.Template;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JLabel;
import javax.swing.UIManager;

public class BiometricApplet extends JApplet {

	/**
	 * These icons are loaded from the classpath when the class is initialised and are read
	 * directly by the panels. Each has a disabled variant that is drawn when its label is
	 * disabled.
	 */
	public static final Icon waitingIcon = new ImageIcon(BiometricApplet.class.getResource("/images/waiting.png"));
	public static final Icon acceptedIcon = new ImageIcon(BiometricApplet.class.getResource("/images/ok.png"));
	public static final Icon errorIcon = new ImageIcon(BiometricApplet.class.getResource("/images/error.png"));
	
	public static final Icon waitingIconDisabled = new ImageIcon(BiometricApplet.class.getResource("/images/waiting_disabled.png"));
	public static final Icon acceptedIconDisabled = new ImageIcon(BiometricApplet.class.getResource("/images/ok_disabled.png"));
	public static final Icon errorIconDisabled = new ImageIcon(BiometricApplet.class.getResource("/images/error_disabled.png"));
	
	private GRHelper biometryHelper;
	private Template template;
	private BiometricAuthPanel authPanel;
	
    @Override
    public void init() {
        
        // The system look and feel is set before any component is built so that the panel picks it
        // up. If setting it fails, the stack trace is only printed and the default look stays.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        this.biometryHelper = GRHelper.getInstance(this);
        this.authPanel = new BiometricAuthPanel(this);
        
        this.setBackground(Color.WHITE);
        this.authPanel.setBackground(Color.WHITE);
        this.setContentPane(this.authPanel);
        this.validate();
        
    }
    
    /**
     * Only the content pane changes. authPanel keeps its state, and later setStatus calls still
     * update it even though it is no longer displayed.
     */
    public void reportException(Throwable throwable) {
    	
		BiometricAuthErrorPanel panel = new BiometricAuthErrorPanel(throwable);
		this.setContentPane(panel);
		this.validate();
		
	}
    
    public void showAcquiredImage(BufferedImage image) {
    	authPanel.setAcquiredImage(image);
    }
    
    public void acquireData(Template template) {
    	
    	this.template = template;

        // A quality of -1 counts as a rejected read, and any other value goes to the OK branch
        // with that quality. So the -1 case in setStatus(StatusEnum, int) is never reached from
        // here.
        if (template.getQuality() == -1)
        	this.setStatus(StatusEnum.ERROR);
        else
        	this.setStatus(StatusEnum.OK, template.getQuality());
        
    }
    
    /**
     * Each byte is written as a signed decimal followed by a semicolon, so {5, -3} gives "5;-3;".
     * With no template or no data the result is empty.
     */
    public String getTemplate() {
    	String stringByte = "";
    	if (this.template != null && this.template.getData() != null) {
	    	for (byte b : this.template.getData()) {
	    		stringByte += b + ";";  
	    	}
	    	return stringByte;
    	}
    	
    	return stringByte;
    }
    
    /**
     * Requires acquireData to have stored a template first, since the quality is read directly
     * from it.
     */
    public String getQualityExtraction() {
    	return String.valueOf(this.template.getQuality());
    }

	public BiometricAuthPanel getAuthPanel() {
		return authPanel;
	}
	
	public enum StatusEnum {
		WAITING, ACQUIRING, OK, ERROR;
	}
	
	public void setStatus(StatusEnum status) {
		
		JLabel label = authPanel.getLabelAuthStatusDescription();
		switch (status) {
			case WAITING:
				label.setText("Aguardando Impressão Digital...");
				label.setIcon(waitingIcon);
				label.setDisabledIcon(waitingIconDisabled);
				label.setForeground(Color.BLACK);
				break;
			
			case ACQUIRING:
				label.setText("Lendo digital...");
				label.setIcon(waitingIcon);
				label.setDisabledIcon(waitingIconDisabled);
				label.setForeground(Color.BLACK);
				break;
				
			case OK:
				label.setText("Leitura Aceita!");
				label.setIcon(acceptedIcon);
				label.setDisabledIcon(acceptedIconDisabled);
				label.setForeground(Color.decode("#00cc00"));
				break;
				
			case ERROR:
				label.setText("Leitura Recusada. Por favor, posicione seu dedo no leitor novamente.");
				label.setIcon(errorIcon);
				label.setDisabledIcon(errorIconDisabled);
				label.setForeground(Color.decode("#cc0000"));
				break;
		}
		
		label.validate();
		
	}
	
	/**
	 * Works like setStatus(StatusEnum), except that OK appends a quality word. A quality of 2
	 * gives "Leitura Aceita! Qualidade: Alta.", and a value outside -1 to 2 leaves the message
	 * ending after "Qualidade: ".
	 */
	public void setStatus(StatusEnum status, int quality) {
		
		JLabel label = authPanel.getLabelAuthStatusDescription();
		switch (status) {

			case WAITING:
				label.setText("Aguardando Impressão Digital...");
				label.setIcon(waitingIcon);
				label.setDisabledIcon(waitingIconDisabled);
				label.setForeground(Color.BLACK);
				break;

			case ACQUIRING:
				label.setText("Lendo digital...");
				label.setIcon(waitingIcon);
				label.setDisabledIcon(waitingIconDisabled);
				label.setForeground(Color.BLACK);
				break;
				
			case OK:
				String statusMessage = "Leitura Aceita! Qualidade: ";
				switch (quality) {
					case -1 : statusMessage += "Desconhecida."; break;
					case 0: statusMessage += "Baixa."; break;
					case 1: statusMessage += "Média."; break;
					case 2: statusMessage += "Alta."; break;
				}
				
				label.setText(statusMessage);
				label.setIcon(acceptedIcon);
				label.setDisabledIcon(acceptedIconDisabled);
				label.setForeground(Color.decode("#00cc00"));
				break;

			case ERROR:
				label.setText("Leitura Recusada. Por favor, posicione seu dedo no leitor novamente.");
				label.setIcon(errorIcon);
				label.setDisabledIcon(errorIconDisabled);
				label.setForeground(Color.decode("#cc0000"));
				break;
		}
			
		label.validate();
		
	}
	
	/**
	 * Shows the given free text with the waiting icon and black text, whatever the text says.
	 */
	public void setStatus(String status) {
		
		JLabel label = authPanel.getLabelAuthStatusDescription();
		label.setText(status);
		label.setIcon(waitingIcon);
		label.setDisabledIcon(waitingIconDisabled);
		label.setForeground(Color.BLACK);
		
		label.validate();
		
	}

	@Override
	public void destroy() {
		this.biometryHelper.destroySDK();
	}
	
}
