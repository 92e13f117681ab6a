/*
 * Runs a Swing applet in which a user picks one of ten finger buttons and then collects a
 * configured number of fingerprint template samples for that finger. During init, applet
 * parameters set the sample count, the minimum quality, the fingers already registered and the
 * fingers allowed. Two panels of the same size are then stacked in a layered pane, and only the
 * selection panel is shown. A finger click swaps in the capture panel and turns acquisition on,
 * and results arrive through the public setFingerImageData, setReaderStatus and setTemplate
 * methods. setTemplate grades quality, and setReaderStatus passes accepted or refused reads to
 * executaLeitura, which stores each template in the chosen finger's slot. The fields dedo,
 * amostrasColetadas and isAcquiringImages tie these steps together, and the Cancel button returns
 * to selection, discarding a partial capture.
 */
package br.com.lantatra.jheat.biometry.applet;

import br.com.lantatra.jheat.biometry.grfinger.GRHelper;

import com.griaule.grfingerjava.Template;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * JApplet utilizado para registrar digitais.
 */
public class BiometricFingerRegistrationApplet extends JApplet implements BiometricAppletInterface{

	private JButton buttonAnelarDireito;

	private JButton buttonAnelarEsquerdo;

	private JButton buttonIndicadorDireito;

	private JButton buttonIndicadorEsquerdo;

	private JButton buttonMedioDireito;

	private JButton buttonMedioEsquerdo;

	private JButton buttonMinimoDireito;

	private JButton buttonMinimoEsquerdo;

	private JButton buttonPolegarDireito;

	private JButton buttonPolegarEsquerdo;

	/**
	 * Shows the live fingerprint image while acquiring, the waiting icon after a reset and the ok
	 * icon once every sample is collected.
	 */
	private JLabel canvasFingerprint;

	private JButton buttonVoltar;

	private JLabel labelAmostrasCD;

	private JLabel labelDedoCD;

	private JLabel labelDedoSelecionadoCD;

	private JLabel labelFingerprint;

	private JLabel labelLeitura01;

	private JLabel labelLeitura02;

	private JLabel labelLeitura03;

	private JLabel labelLeitura04;

	private JLabel labelLeitura05;

	private JLabel labelMaoDireita;

	private JLabel labelMaoEsquerda;

	private JLabel labelQtAmostrasCD;

	private JLabel labelQualidadeCD;

	private JLabel labelQualidadeEsperadaCD;

	private JLabel labelTextoExplicativo;

	private JLabel labelTituloCD;

	/**
	 * Holds the selection panel and the capture panel at the same bounds; only one of them is
	 * visible at a time.
	 */
	private JLayeredPane layeredPanel;

	private JPanel panelCadastroDigital;

	private JPanel panelDadosCD;

	private JPanel panelDireita;

	private JPanel panelEsquerda;

	private JPanel panelLeiturasCD;

	private JPanel panelSelecaoDigital;

	private JSeparator separador01;

	private JSeparator separatorVertical01;

	private JLabel titulo;

	/**
	 * Last template passed to setTemplate; executaLeitura copies this reference into the sample
	 * list, so it must be set before the status is dispatched.
	 */
	private Template fingerTemplate;

	/**
	 * Helper obtained in the constructor with this applet passed in; its SDK is started in the
	 * constructor and stopped in destroy.
	 */
	private GRHelper biometryHelper;

	/**
	 * One slot per finger, indexed by FingerEnum ordinal, so each ordinal used must be below 10. A
	 * slot stays null until that finger's first accepted read, then holds a list of amostras
	 * entries filled in order.
	 */
	private List<List<Template>> fingerSamples = new ArrayList<List<Template>>(10);
	
	/**
	 * Whether each finger's button is enabled; every finger starts as true and the allowedFingers
	 * parameter can narrow this.
	 */
	private Map<FingerEnum, Boolean> allowedFingers;

	private static final long serialVersionUID = 1L;

	/**
	 * Finger currently being captured; set when the capture panel opens and reset to null only
	 * when a partial capture is cancelled.
	 */
	private FingerEnum dedo;

	/**
	 * Fingers listed in the fingers parameter; they get the ok icon at start and trigger an
	 * overwrite confirmation when clicked.
	 */
	private List<FingerEnum> dedosCadastrados;

	/**
	 * Samples required per finger, clamped to 1..5 so it never exceeds the five reading labels.
	 */
	private int amostras;

	/**
	 * Accepted samples for the current finger; it also indexes the next slot in the sample list
	 * and in labelsLeituras.
	 */
	private int amostrasColetadas;

	/**
	 * Minimum quality; setTemplate compares a template's quality with this value's ordinal.
	 */
	private SampleQualityEnum qualidade;

	/**
	 * The five reading labels in display order; index i shows the state of sample i.
	 */
	private JLabel[] labelsLeituras;

	/**
	 * Gates every capture callback: setReaderStatus ignores all statuses and setFingerImageData
	 * draws nothing while it is false.
	 */
	private boolean isAcquiringImages;
	
	/**
	 * Cria um novo BiometricFingerRegistrationApplet.
	 */
	public BiometricFingerRegistrationApplet(){
		// Fills the ten slots with null so executaLeitura can use set() by ordinal; ArrayList.set
		// fails on an index that was never added.
		for (int i = 0; i < 10; i++) {
			fingerSamples.add(null);
		}
		// The SDK is started at construction, before init, and released in destroy.
		this.biometryHelper = GRHelper.getInstance(this);
		this.biometryHelper.initSDK();
		this.dedosCadastrados = new ArrayList<FingerEnum>(10);
		
		// All fingers default to allowed; initParameters rewrites this map only when
		// allowedFingers is given.
		this.allowedFingers = new HashMap<FingerEnum, Boolean>();
		for(FingerEnum fingerEnum : FingerEnum.values()){
			allowedFingers.put(fingerEnum, true);
		}
	}

	/**
	 * Parses a parameter as an int and returns dflt on any failure. A missing parameter (null) or
	 * text such as "abc" makes parseInt throw, so it yields the default.
	 */
	private int atoi(String num, int dflt) {
		try {
			return Integer.parseInt(num);
		} catch (Exception e) {
			return dflt;
		}
	}

	/**
	 * The three steps run in order on the Swing event thread. Parameters must be read first
	 * because initComponents uses amostras and allowedFingers, and initFingers needs the buttons
	 * that initComponents creates. Any failure is only printed.
	 */
	@Override
	public void init() {
		try {
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					initParameters();
					initComponents();
					initFingers();
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Stops the SDK started in the constructor before the applet itself is torn down.
	 */
	@Override
	public void destroy(){
		this.biometryHelper.destroySDK();
		super.destroy();
	}

	/**
	 * Marks already-registered fingers with the ok icon, also when the button is disabled, so the
	 * mark shows even for fingers outside allowedFingers.
	 */
	private void initFingers() {
		for(FingerEnum finger : dedosCadastrados){
			getFingerButton(finger).setIcon(okIcon);
			getFingerButton(finger).setDisabledIcon(okIcon);
		}
	}

	/**
	 * Reads the applet parameters into amostras, qualidade, dedosCadastrados and allowedFingers;
	 * the constructor must have created the list and the map first.
	 */
	private void initParameters() {
		// Clamps the sample count to 1..5 with a default of 3: "9" gives 5, "0" gives 1 and a
		// missing value gives 3.
		amostras = Math.max(1, Math.min(atoi(getParameter("samples"), 3), 5));
		// Quality defaults to 1 when the parameter is missing or not a number.
		qualidade = SampleQualityEnum.fromInteger(atoi(getParameter("quality"), 1));
		String dedosCadastrados = getParameter("fingers");
		// A missing or empty list leaves dedosCadastrados empty.
		if (dedosCadastrados != null && !dedosCadastrados.equals("")) {
			// Splits on commas and swallows the spaces around them, so "1, 3 ,5" yields "1", "3"
			// and "5"; an unparsable entry becomes -1 before the enum lookup.
			String dedos[] = dedosCadastrados.split("\\s*,\\s*");
			for (String dedo : dedos) {
				this.dedosCadastrados.add(FingerEnum.fromInteger(atoi(dedo, -1)));
			}
		}
		
		// When this parameter is present, only the listed fingers stay allowed; otherwise every
		// finger stays enabled.
		String dedosPermitidos = getParameter("allowedFingers");
		if (dedosPermitidos != null && !dedosPermitidos.equals("")) {
			// Clears every finger first, so the list is an allow-list and not a list of additions.
			for(FingerEnum fingerEnum : FingerEnum.values()){
				allowedFingers.put(fingerEnum, false);
			}
			
			String dedos[] = dedosPermitidos.split("\\s*,\\s*");
			for (String dedo : dedos) {
				allowedFingers.put(FingerEnum.fromInteger(atoi(dedo, -1)), true);
			}	
		}
	}

	/**
	 * Paints directly, then calls Toolkit.sync so that pending drawing, such as frequent
	 * fingerprint image updates, is flushed to the screen.
	 */
	@Override
	public void update(Graphics g) {
		paint(g);
		getToolkit().sync();
	}

	/**
	 * Builds both panels, wires the finger and Cancel buttons, and places everything in a main
	 * panel. The selection panel starts visible and the capture panel starts hidden.
	 */
	private void initComponents() {
		try {
			// If the system look and feel can't be set, the default stays in effect and the
			// failure is ignored.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
		}
		
		titulo = new JLabel();
		separador01 = new JSeparator();
		layeredPanel = new JLayeredPane();
		panelSelecaoDigital = new JPanel();
		labelTextoExplicativo = new JLabel();
		panelEsquerda = new JPanel();
		labelMaoEsquerda = new JLabel();
		buttonMinimoEsquerdo = new JButton();
		buttonAnelarEsquerdo = new JButton();
		buttonMedioEsquerdo = new JButton();
		buttonIndicadorEsquerdo = new JButton();
		buttonPolegarEsquerdo = new JButton();
		panelDireita = new JPanel();
		labelMaoDireita = new JLabel();
		buttonPolegarDireito = new JButton();
		buttonIndicadorDireito = new JButton();
		buttonMedioDireito = new JButton();
		buttonAnelarDireito = new JButton();
		buttonMinimoDireito = new JButton();
		separatorVertical01 = new JSeparator();
		panelCadastroDigital = new JPanel();
		labelTituloCD = new JLabel();
		canvasFingerprint = new JLabel();
		labelFingerprint = new JLabel();
		panelDadosCD = new JPanel();
		labelDedoSelecionadoCD = new JLabel();
		labelQualidadeEsperadaCD = new JLabel();
		labelQtAmostrasCD = new JLabel();
		labelDedoCD = new JLabel();
		labelQualidadeCD = new JLabel("Qualidade não especificada.");
		labelAmostrasCD = new JLabel(String.valueOf(amostras));
		panelLeiturasCD = new JPanel();
		// Each reading label is assigned to its field and to the array in one step, so index 0..4
		// matches labelLeitura01..05.
		labelsLeituras = new JLabel[] {labelLeitura01 = new JLabel(), labelLeitura02 = new JLabel(), labelLeitura03 = new JLabel(), labelLeitura04 = new JLabel(), labelLeitura05 = new JLabel()};
		
		// Enables each button from allowedFingers; a finger marked false stays disabled and can't
		// start a capture.
		for(FingerEnum finger : allowedFingers.keySet()){
			JButton btn = getFingerButton(finger);
			btn.setEnabled(allowedFingers.get(finger));
		}
		
		canvasFingerprint.setBorder(BorderFactory.createTitledBorder("Impressão digital"));
		canvasFingerprint.setHorizontalAlignment(SwingConstants.CENTER);
		canvasFingerprint.setVerticalAlignment(SwingConstants.CENTER);
		
		buttonVoltar = new JButton();
		
		panelCadastroDigital.setOpaque(false);
		panelDadosCD.setOpaque(false);
		panelDireita.setOpaque(false);
		panelEsquerda.setOpaque(false);
		panelLeiturasCD.setOpaque(false);
		panelSelecaoDigital.setOpaque(false);

		titulo.setFont(titulo.getFont().deriveFont(titulo.getFont().getStyle() | Font.BOLD, titulo.getFont().getSize() + 8));
		titulo.setText("Registro de Digitais"); // NOI18N

		layeredPanel.setMinimumSize(new Dimension(510, 320));

		panelSelecaoDigital.setPreferredSize(new Dimension(510, 320));

		labelTextoExplicativo.setText("Para cadastrar uma digital clique no botão correspondente ao dedo a ser cadastrado."); // NOI18N

		labelMaoEsquerda.setHorizontalAlignment(SwingConstants.CENTER);
		labelMaoEsquerda.setIcon(leftHandIcon);

		buttonMinimoEsquerdo.setIcon(fingerprintIcon); // NOI18N

		buttonAnelarEsquerdo.setIcon(fingerprintIcon); // NOI18N

		buttonMedioEsquerdo.setIcon(fingerprintIcon); // NOI18N

		buttonIndicadorEsquerdo.setIcon(fingerprintIcon); // NOI18N

		buttonPolegarEsquerdo.setIcon(fingerprintIcon); // NOI18N

		buttonMinimoEsquerdo.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent evt){
				fingerButtonClick(FingerEnum.MINIMO_ESQUERDO);
			}
		});

		buttonAnelarEsquerdo.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent evt){
				fingerButtonClick(FingerEnum.ANELAR_ESQUERDO);
			}
		});
		
		buttonMedioEsquerdo.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent evt){
				fingerButtonClick(FingerEnum.MEDIO_ESQUERDO);
			}
		});
		
		buttonIndicadorEsquerdo.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent evt){
				fingerButtonClick(FingerEnum.INDICADOR_ESQUERDO);
			}
		});
		
		buttonPolegarEsquerdo.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent evt){
				fingerButtonClick(FingerEnum.POLEGAR_ESQUERDO);
			}
		});
		
		
		GroupLayout panelEsquerdaLayout = new GroupLayout(panelEsquerda);
		panelEsquerda.setLayout(panelEsquerdaLayout);
		panelEsquerdaLayout.setHorizontalGroup(panelEsquerdaLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(panelEsquerdaLayout.createSequentialGroup().addContainerGap().addGroup(panelEsquerdaLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false).addComponent(labelMaoEsquerda, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addGroup(GroupLayout.Alignment.LEADING, panelEsquerdaLayout.createSequentialGroup().addComponent(buttonMinimoEsquerdo, GroupLayout.PREFERRED_SIZE, 36, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(buttonAnelarEsquerdo, GroupLayout.PREFERRED_SIZE, 36, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(buttonMedioEsquerdo, GroupLayout.PREFERRED_SIZE, 36, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(buttonIndicadorEsquerdo, GroupLayout.PREFERRED_SIZE, 36, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(buttonPolegarEsquerdo, GroupLayout.PREFERRED_SIZE, 36, GroupLayout.PREFERRED_SIZE))).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
		panelEsquerdaLayout.setVerticalGroup(panelEsquerdaLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(panelEsquerdaLayout.createSequentialGroup().addContainerGap().addGroup(panelEsquerdaLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(buttonMinimoEsquerdo, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE).addComponent(buttonAnelarEsquerdo, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE).addComponent(buttonMedioEsquerdo, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE).addComponent(buttonIndicadorEsquerdo, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE).addComponent(buttonPolegarEsquerdo, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(labelMaoEsquerda).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

		labelMaoDireita.setHorizontalAlignment(SwingConstants.CENTER); // NOI18N
		labelMaoDireita.setIcon(rightHandIcon); // NOI18N

		buttonPolegarDireito.setIcon(fingerprintIcon); // NOI18N

		buttonIndicadorDireito.setIcon(fingerprintIcon); // NOI18N

		buttonMedioDireito.setIcon(fingerprintIcon); // NOI18N

		buttonAnelarDireito.setIcon(fingerprintIcon); // NOI18N
		
		buttonMinimoDireito.setIcon(fingerprintIcon); // NOI18N
		
		buttonMinimoDireito.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent evt){
				fingerButtonClick(FingerEnum.MINIMO_DIREITO);
			}
		});
		
		buttonAnelarDireito.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent evt){
				fingerButtonClick(FingerEnum.ANELAR_DIREITO);
			}
		});
		
		buttonMedioDireito.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent evt){
				fingerButtonClick(FingerEnum.MEDIO_DIREITO);
			}
		});
		
		buttonIndicadorDireito.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent evt){
				fingerButtonClick(FingerEnum.INDICADOR_DIREITO);
			}
		});
		
		buttonPolegarDireito.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent evt){
				fingerButtonClick(FingerEnum.POLEGAR_DIREITO);
			}
		});
		
		GroupLayout panelDireitaLayout = new GroupLayout(panelDireita);
		panelDireita.setLayout(panelDireitaLayout);
		panelDireitaLayout.setHorizontalGroup(panelDireitaLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(panelDireitaLayout.createSequentialGroup().addContainerGap().addGroup(panelDireitaLayout.createParallelGroup(GroupLayout.Alignment.TRAILING).addComponent(labelMaoDireita, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 204, Short.MAX_VALUE).addGroup(GroupLayout.Alignment.LEADING, panelDireitaLayout.createSequentialGroup().addComponent(buttonPolegarDireito, GroupLayout.PREFERRED_SIZE, 36, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(buttonIndicadorDireito, GroupLayout.PREFERRED_SIZE, 36, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(buttonMedioDireito, GroupLayout.PREFERRED_SIZE, 36, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(buttonAnelarDireito, GroupLayout.PREFERRED_SIZE, 36, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(buttonMinimoDireito, GroupLayout.PREFERRED_SIZE, 36, GroupLayout.PREFERRED_SIZE))).addContainerGap()));
		panelDireitaLayout.setVerticalGroup(panelDireitaLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(panelDireitaLayout.createSequentialGroup().addContainerGap().addGroup(panelDireitaLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(buttonPolegarDireito, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE).addComponent(buttonIndicadorDireito, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE).addComponent(buttonMedioDireito, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE).addComponent(buttonAnelarDireito, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE).addComponent(buttonMinimoDireito, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(labelMaoDireita).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

		separatorVertical01.setOrientation(SwingConstants.VERTICAL);

		GroupLayout panelSelecaoDigitalLayout = new GroupLayout(panelSelecaoDigital);
		panelSelecaoDigital.setLayout(panelSelecaoDigitalLayout);
		panelSelecaoDigitalLayout.setHorizontalGroup(panelSelecaoDigitalLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(panelSelecaoDigitalLayout.createSequentialGroup().addContainerGap().addGroup(panelSelecaoDigitalLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(panelSelecaoDigitalLayout.createSequentialGroup().addComponent(panelEsquerda, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18).addComponent(separatorVertical01, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18).addComponent(panelDireita, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addComponent(labelTextoExplicativo)).addContainerGap(14, Short.MAX_VALUE)));
		panelSelecaoDigitalLayout.setVerticalGroup(panelSelecaoDigitalLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(panelSelecaoDigitalLayout.createSequentialGroup().addContainerGap().addComponent(labelTextoExplicativo).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(panelSelecaoDigitalLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(panelEsquerda, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(separatorVertical01, GroupLayout.DEFAULT_SIZE, 278, Short.MAX_VALUE).addComponent(panelDireita, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addContainerGap()));

		// Both panels get the same bounds, so the one at the front fully covers the other.
		panelSelecaoDigital.setBounds(0, 0, 510, 320);
		layeredPanel.add(panelSelecaoDigital, 0);

		panelCadastroDigital.setMinimumSize(new Dimension(510, 320));
		panelCadastroDigital.setPreferredSize(new Dimension(510, 320));

		labelTituloCD.setFont(labelTituloCD.getFont().deriveFont(labelTituloCD.getFont().getSize() + 4.0F));
		labelTituloCD.setText("Por favor, posicione seu dedo sobre o leitor de digitais."); // NOI18N

		labelFingerprint.setFont(labelFingerprint.getFont().deriveFont(labelFingerprint.getFont().getStyle() | Font.BOLD));
		labelFingerprint.setIcon(waitingIcon); // NOI18N
		labelFingerprint.setText("Aguardando Leitor..."); // NOI18N
		labelFingerprint.setIconTextGap(6);

		panelDadosCD.setBorder(BorderFactory.createTitledBorder(""));

		labelDedoSelecionadoCD.setText("Dedo Selecionado:"); // NOI18N

		labelQualidadeEsperadaCD.setText("Qualidade Esperada:"); // NOI18N

		labelQtAmostrasCD.setText("Qt. Amostras:"); // NOI18N

		labelDedoCD.setFont(labelDedoCD.getFont().deriveFont(labelDedoCD.getFont().getStyle() | Font.BOLD));
		labelDedoCD.setText("Indicador"); // NOI18N

		labelQualidadeCD.setFont(labelQualidadeCD.getFont().deriveFont(labelQualidadeCD.getFont().getStyle() | Font.BOLD));
		// These placeholder texts only size the layout; showCadastroDigital replaces them with the
		// real finger, quality and count.
		labelQualidadeCD.setText("Alta"); // NOI18N

		labelAmostrasCD.setFont(labelAmostrasCD.getFont().deriveFont(labelAmostrasCD.getFont().getStyle() | Font.BOLD));
		labelAmostrasCD.setText("5"); // NOI18N

		GroupLayout panelDadosCDLayout = new GroupLayout(panelDadosCD);
		panelDadosCD.setLayout(panelDadosCDLayout);
		panelDadosCDLayout.setHorizontalGroup(panelDadosCDLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(panelDadosCDLayout.createSequentialGroup().addContainerGap().addGroup(panelDadosCDLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(labelQualidadeEsperadaCD).addComponent(labelDedoSelecionadoCD).addComponent(labelQtAmostrasCD)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(panelDadosCDLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(labelAmostrasCD, GroupLayout.DEFAULT_SIZE, 149, Short.MAX_VALUE).addComponent(labelQualidadeCD, GroupLayout.DEFAULT_SIZE, 149, Short.MAX_VALUE).addComponent(labelDedoCD, GroupLayout.DEFAULT_SIZE, 149, Short.MAX_VALUE)).addContainerGap()));
		panelDadosCDLayout.setVerticalGroup(panelDadosCDLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(panelDadosCDLayout.createSequentialGroup().addContainerGap().addGroup(panelDadosCDLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(labelDedoSelecionadoCD).addComponent(labelDedoCD)).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addGroup(panelDadosCDLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(labelQualidadeEsperadaCD).addComponent(labelQualidadeCD)).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addGroup(panelDadosCDLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(labelQtAmostrasCD).addComponent(labelAmostrasCD)).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

		panelLeiturasCD.setBorder(BorderFactory.createTitledBorder("Leituras Efetuadas"));

		labelLeitura01.setIcon(fingerprintIcon); // NOI18N
		labelLeitura01.setBorder(BorderFactory.createTitledBorder(""));
		labelLeitura01.setOpaque(true);

		labelLeitura02.setIcon(fingerprintIcon); // NOI18N
		labelLeitura02.setBorder(BorderFactory.createTitledBorder(""));
		labelLeitura02.setOpaque(true);

		labelLeitura03.setIcon(fingerprintIcon); // NOI18N
		labelLeitura03.setBorder(BorderFactory.createTitledBorder(""));
		labelLeitura03.setOpaque(true);

		labelLeitura04.setIcon(fingerprintIcon); // NOI18N
		labelLeitura04.setBorder(BorderFactory.createTitledBorder(""));
		labelLeitura04.setOpaque(true);

		labelLeitura05.setIcon(fingerprintIcon); // NOI18N
		labelLeitura05.setBorder(BorderFactory.createTitledBorder(""));
		labelLeitura05.setOpaque(true);

		GroupLayout panelLeiturasCDLayout = new GroupLayout(panelLeiturasCD);
		panelLeiturasCD.setLayout(panelLeiturasCDLayout);
		panelLeiturasCDLayout.setHorizontalGroup(panelLeiturasCDLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(panelLeiturasCDLayout.createSequentialGroup().addContainerGap().addComponent(labelLeitura01).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(labelLeitura02).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(labelLeitura03).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(labelLeitura04).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(labelLeitura05).addContainerGap(31, Short.MAX_VALUE)));
		panelLeiturasCDLayout.setVerticalGroup(panelLeiturasCDLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(panelLeiturasCDLayout.createSequentialGroup().addContainerGap().addGroup(panelLeiturasCDLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(labelLeitura05).addComponent(labelLeitura04).addComponent(labelLeitura03).addComponent(labelLeitura02).addComponent(labelLeitura01)).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

		buttonVoltar.setText("Cancelar"); // NOI18N
		buttonVoltar.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent evt){
				buttonVoltarActionPerformed(evt);
			}
		});

		GroupLayout panelCadastroDigitalLayout = new GroupLayout(panelCadastroDigital);
		panelCadastroDigital.setLayout(panelCadastroDigitalLayout);
		panelCadastroDigitalLayout.setHorizontalGroup(panelCadastroDigitalLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(panelCadastroDigitalLayout.createSequentialGroup().addContainerGap().addGroup(panelCadastroDigitalLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(labelTituloCD).addGroup(panelCadastroDigitalLayout.createSequentialGroup().addGroup(panelCadastroDigitalLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false).addComponent(labelFingerprint, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(canvasFingerprint, GroupLayout.DEFAULT_SIZE, 193, Short.MAX_VALUE)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(panelCadastroDigitalLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(panelLeiturasCD, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(panelDadosCD, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(buttonVoltar, GroupLayout.Alignment.TRAILING)))).addContainerGap()));
		panelCadastroDigitalLayout.setVerticalGroup(panelCadastroDigitalLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(panelCadastroDigitalLayout.createSequentialGroup().addContainerGap().addComponent(labelTituloCD).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(panelCadastroDigitalLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(panelCadastroDigitalLayout.createSequentialGroup().addComponent(panelDadosCD, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 36, Short.MAX_VALUE).addComponent(panelLeiturasCD, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addComponent(canvasFingerprint, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 227, Short.MAX_VALUE)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(panelCadastroDigitalLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(labelFingerprint, GroupLayout.Alignment.TRAILING).addComponent(buttonVoltar, GroupLayout.Alignment.TRAILING)).addContainerGap()));

		panelCadastroDigital.setBounds(0, 0, 510, 320);
		layeredPanel.add(panelCadastroDigital, 1);

		// Starts on the selection panel; showCadastroDigital and showSelecaoDigital swap the
		// visibility later.
		panelCadastroDigital.setVisible(false);

		JPanel mainPanel = new JPanel();
		GroupLayout layout = new GroupLayout(mainPanel);
		mainPanel.setLayout(layout);
		
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING).addComponent(separador01, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 505, Short.MAX_VALUE).addComponent(titulo, GroupLayout.Alignment.LEADING).addComponent(layeredPanel, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 505, GroupLayout.PREFERRED_SIZE)).addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addComponent(titulo).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(separador01, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(layeredPanel, GroupLayout.PREFERRED_SIZE, 313, GroupLayout.PREFERRED_SIZE).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
		
		add(mainPanel, "Center");
	}
	
	/**
	 * Opens the capture panel for a clicked finger. A finger already registered first asks for
	 * confirmation; showConfirmDialog returns 0 (YES_OPTION) only for Yes, so No or closing the
	 * dialog aborts.
	 */
	private void fingerButtonClick(FingerEnum finger){
		boolean startCapture = false;
		if (this.dedosCadastrados.contains(finger)) {
			startCapture = JOptionPane.showConfirmDialog(this, "Já existem informações deste dedo cadastradas no Sistema. Deseja continuar?", "Digital já Cadastrada", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == 0;
		} else {
			startCapture = true;
		}
		if (startCapture) {
			showCadastroDigital(finger);
		}
	}
	
	/**
	 * Handles the Cancel button, which becomes the completion button once all samples are in. It
	 * returns to the selection panel and keeps or discards the samples of the current finger.
	 */
	private void buttonVoltarActionPerformed(ActionEvent evt){
		boolean execute = false;
		// Asks only for a partial capture. With 0 samples there is nothing to lose, and with all
		// samples the capture is already complete.
		if (this.amostrasColetadas > 0 && this.amostrasColetadas < this.amostras) {
			execute = JOptionPane.showConfirmDialog(this, "Se você cancelar o processo agora as informações sobre o dedo cadastrado poderão ser perdidas. Deseja cancelar?", "Cancelamento do processo de aquisição de digitais", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == 0;
		} else {
			execute = true;
		}
		if (execute) {
			// Turns acquisition off first, so later reader callbacks are ignored once the panel is
			// hidden.
			isAcquiringImages = false;
			showSelecaoDigital();
			JButton fingerButton = getFingerButton(this.dedo);
			// A complete capture keeps its samples and moves focus on from the finger button.
			if (this.amostrasColetadas == this.amostras) {
				fingerButton.transferFocus();
			} else if (this.amostrasColetadas > 0) {
				if (this.fingerSamples.get(this.dedo.ordinal()) != null) {
					this.fingerSamples.get(this.dedo.ordinal()).clear();
					this.fingerSamples.set(this.dedo.ordinal(), null);
					fingerButton.setIcon(BiometricAppletInterface.fingerprintIcon);
					fingerButton.grabFocus();
					this.dedo = null;
					this.amostrasColetadas = 0;
				}
			}
			// Restores the label and the plain font that executaLeitura changed after a complete
			// capture; deriveFont(0) selects Font.PLAIN.
			buttonVoltar.setText("Cancelar");
			buttonVoltar.setFont(buttonVoltar.getFont().deriveFont(0));
		}
	}
	
	/**
	 * Maps a finger to its button; it must cover every FingerEnum value that allowedFingers and
	 * dedosCadastrados can contain.
	 */
	private JButton getFingerButton(FingerEnum finger){
		switch (finger) {
			case MINIMO_ESQUERDO:return buttonMinimoEsquerdo;
			case ANELAR_ESQUERDO:return buttonAnelarEsquerdo;
			case MEDIO_ESQUERDO:return buttonMedioEsquerdo;
			case INDICADOR_ESQUERDO:return buttonIndicadorEsquerdo;
			case POLEGAR_ESQUERDO:return buttonPolegarEsquerdo;
			case POLEGAR_DIREITO:return buttonPolegarDireito;
			case INDICADOR_DIREITO:return buttonIndicadorDireito;
			case MEDIO_DIREITO:return buttonMedioDireito;
			case ANELAR_DIREITO:return buttonAnelarDireito;
			case MINIMO_DIREITO:return buttonMinimoDireito;
		}
		return null;
	}
	
	/**
	 * Records one read for the current finger. A read is ignored when no finger is selected or
	 * when amostras samples are already collected, which keeps every index below amostras (at most
	 * 5).
	 */
	private void executaLeitura(boolean isSuccessful){
		if (this.dedo != null) {
			if (this.amostrasColetadas < this.amostras) {
				if (isSuccessful) {
					// On the first accepted read of a finger, the list is filled with amostras
					// nulls so set() works at each index. Recapturing a finger later reuses the
					// existing list and overwrites its entries from index 0.
					if (this.fingerSamples.get(this.dedo.ordinal()) == null) {
						List<Template> nullList = new ArrayList<Template>(this.amostras);
						for (int j = 0; j < this.amostras; j++) {
							nullList.add(null);
						}
						this.fingerSamples.set(this.dedo.ordinal(), nullList);
					}
					// Stores the template in the next slot and marks that slot ok. For example,
					// with amostras 3 and 1 already collected, slot 1 is filled and the count
					// becomes 2.
					this.fingerSamples.get(this.dedo.ordinal()).set(this.amostrasColetadas, fingerTemplate);
					this.labelsLeituras[this.amostrasColetadas].setIcon(BiometricAppletInterface.okIcon);

					this.amostrasColetadas++;
					this.labelAmostrasCD.setText(this.amostras + "  (" + this.amostrasColetadas + " coletadas)");

					// Atualiza a interface para futuras leituras.
					// **********************************************
					if (this.amostrasColetadas < this.labelsLeituras.length) {
						// Puts the waiting icon on the next reading label. When the count reaches
						// amostras but is below 5, that label is already hidden by
						// showCadastroDigital.
						this.labelsLeituras[this.amostrasColetadas].setIcon(BiometricAppletInterface.waitingIcon);
					}
					// Cancelar stays enabled after every accepted read, so a partial capture can
					// be cancelled.
					this.buttonVoltar.setEnabled(true);
					// On the last sample, the finger button and the canvas get the ok icon and the
					// Cancel button now reads as completion. It still returns to selection and
					// keeps the samples.
					if (this.amostrasColetadas == this.amostras) {
						JButton fingerButton = getFingerButton(this.dedo);
						fingerButton.setIcon(BiometricAppletInterface.okIcon);
						this.buttonVoltar.setText("Processo Concluído com Sucesso.");
						this.buttonVoltar.setFont(buttonVoltar.getFont().deriveFont(this.buttonVoltar.getFont().getStyle() | Font.BOLD));
						this.canvasFingerprint.setIcon(BiometricAppletInterface.okIcon);
						this.buttonVoltar.setEnabled(true);
						this.buttonVoltar.grabFocus();
					}
				} else {
					// A refused read marks the current slot with the error icon without advancing
					// the count, so the next read retries the same slot.
					this.labelsLeituras[this.amostrasColetadas].setIcon(BiometricAppletInterface.errorIcon);
					this.setReaderStatus(ReaderStatusEnum.ERROR);
					// setReaderStatus with ERROR doesn't call executaLeitura again, because only
					// accepted or refused statuses do.
					this.labelFingerprint.setText("Faça outra leitura.");
				}
			}
		}
	}
	
	/**
	 * Brings the selection panel to the front: it moves to z-index 0, which Swing paints on top,
	 * and the capture panel moves to index 1 and is hidden.
	 */
	private void showSelecaoDigital(){
		layeredPanel.setComponentZOrder(panelSelecaoDigital, JLayeredPane.DEFAULT_LAYER);
		panelSelecaoDigital.setVisible(true);
		layeredPanel.setComponentZOrder(panelCadastroDigital, JLayeredPane.DEFAULT_LAYER + 1);
		panelCadastroDigital.setVisible(false);
	}
	
	/**
	 * Starts a capture for the finger: it resets the count and the canvas and turns acquisition
	 * on. It then brings the capture panel to the front in the reverse of showSelecaoDigital.
	 */
	private void showCadastroDigital(FingerEnum finger){
		this.dedo = finger;
		amostrasColetadas = 0;
		isAcquiringImages = true;
		resetFingerImageData();
		// isAcquiringImages is already true at this point, which setReaderStatus needs to show the
		// waiting status.
		setReaderStatus(ReaderStatusEnum.WAITING);
		labelDedoCD.setText(dedo.getDisplayName());
		labelQualidadeCD.setText(qualidade.getDisplayName());
		labelAmostrasCD.setText(amostras + "  (" + amostrasColetadas + " coletadas)");
		// Shows only the first amostras reading labels, all with the unregistered icon; for
		// example, amostras 3 shows labels 0..2.
		for (int i = 0; i < labelsLeituras.length; i++) {
			labelsLeituras[i].setVisible(i < amostras);
			labelsLeituras[i].setIcon(BiometricAppletInterface.fingerprintIcon);
		}
		// The first slot shows waiting because the first accepted read fills index 0.
		labelsLeituras[0].setIcon(BiometricAppletInterface.waitingIcon);

		layeredPanel.setComponentZOrder(panelSelecaoDigital, JLayeredPane.DEFAULT_LAYER + 1);
		panelSelecaoDigital.setVisible(false);
		layeredPanel.setComponentZOrder(panelCadastroDigital, JLayeredPane.DEFAULT_LAYER);
		panelCadastroDigital.setVisible(true);
	}
	
	/**
	 * Shows a dialog describing an error. An exception whose class simple name is
	 * GrFingerJavaException is dropped without any message, and a null argument shows only the
	 * generic sentence.
	 */
	public void reportException(Throwable e) {
		if (e != null && e.getClass().getSimpleName().equals("GrFingerJavaException")) {
			return; // Essa exceção é ignorada.
		}
		// Builds the message from the exception class name, the cause's class name when there is a
		// cause, and the localized message when it is not empty.
		StringBuilder str = new StringBuilder("Houve um erro durante a execução desta aplicação.");
		if (e != null) {
			str.append("\n\nErro: " + e.getClass().getSimpleName());
			if (e.getCause() != null) {
				str.append(" (causado pelo erro: " + e.getCause().getClass().getSimpleName() + ")");
			}
			if (e.getLocalizedMessage() != null && !e.getLocalizedMessage().equals("")) {
				str.append("\nMensagem de Erro: " + e.getLocalizedMessage());
			}
		}
		JOptionPane.showMessageDialog(this, str.toString());
	}
	
	/* (non-Javadoc)
	 * @see br.com.lantatra.jheat.biometry.applet.BiometricAppletInterface#setFingerImageData(java.awt.Image)
	 */
	public void setFingerImageData(Image image) {
		if (isAcquiringImages) {
			// Scales the image to the canvas width minus 26 (room for the titled border), but
			// never wider than the image. A height of -1 keeps the aspect ratio; for example, a
			// 219 px canvas and a 256 px image give 193 px.
			canvasFingerprint.setIcon(new ImageIcon(image.getScaledInstance(Math.min(canvasFingerprint.getWidth() - 26, image.getWidth(null)), -1, Image.SCALE_SMOOTH)));
		}
		// The flag can only be cleared here, after the drawing step. A call that comes after the last
		// sample still draws once, and acquisition stops from the next call on. While the flag is
		// false, setReaderStatus also ignores all statuses.
		isAcquiringImages = isAcquiringImages && (amostrasColetadas < amostras);
	}
	
	/**
	 * Shows the waiting icon without text; this runs each time a capture panel opens.
	 */
	public void resetFingerImageData() {
		canvasFingerprint.setIcon(BiometricAppletInterface.waitingIcon);
		canvasFingerprint.setText(null);
	}
	
	/* (non-Javadoc)
	 * @see br.com.lantatra.jheat.biometry.applet.BiometricAppletInterface#setReaderStatus(br.com.lantatra.jheat.biometry.applet.ReaderStatusEnum)
	 */
	public void setReaderStatus(ReaderStatusEnum status) {
		// The null checks let the method be called before initComponents has built the labels.
		// While acquisition is off, every status is dropped.
		if (labelFingerprint != null && canvasFingerprint != null && isAcquiringImages) {
			// Accepted or refused reads are recorded before the status label changes. For a
			// refused read, the refused status text written below replaces the text that
			// executaLeitura set.
			if (status.equals(ReaderStatusEnum.READ_ACCEPTED) || status.equals(ReaderStatusEnum.READ_REFUSED)) {
				executaLeitura(status.equals(ReaderStatusEnum.READ_ACCEPTED));
			}

			// ACQUIRED leaves the status label unchanged; every other status shows its own text,
			// color and icon.
			if (!status.equals(ReaderStatusEnum.ACQUIRED)) {
				labelFingerprint.setText(status.getDescription());
				labelFingerprint.setForeground(status.getColor());
				labelFingerprint.setIcon(status.getIcon());
			}
		}
	}

	/* (non-Javadoc)
	 * @see br.com.lantatra.jheat.biometry.applet.BiometricAppletInterface#setTemplate(com.griaule.grfingerjava.Template)
	 */
	public void setTemplate(Template template) {
		// Stored first because executaLeitura reads this field when the accepted status arrives.
		this.fingerTemplate = template;
		// Accepts a template whose quality is at least the ordinal of the required quality. With
		// an ordinal of 1, quality 0 is refused and quality 1 or 2 is accepted.
		if (this.fingerTemplate.getQuality() >= this.qualidade.ordinal()) {
			setReaderStatus(ReaderStatusEnum.READ_ACCEPTED);	
		} else {
			setReaderStatus(ReaderStatusEnum.READ_REFUSED);
		}
	}

}
