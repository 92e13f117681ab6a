/*
 * Builds an error panel with a bold red title, a message for the user and a scrollable text area
 * holding a throwable's full stack trace. Its constructors chain: the private one lays out the
 * components with default texts. Each public constructor builds on the one before it, adding the
 * stack trace, then the user message, then the title. Each later step only replaces a label text
 * the earlier one set.
 */
package br.com.lantatra.jheat.biometry;

import java.awt.Color;
import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;

public class BiometricAuthErrorPanel extends JPanel {

	private JLabel labelDetalheErro;
	private JLabel labelMensagemUsuario;
	private JLabel labelTitle;
	private JScrollPane scrollPane;
	private JSeparator separator01;
	private JTextArea textAreaStackTrace;

	/**
	 * Private so every panel is built with a throwable; it only creates the components and sets
	 * the default texts.
	 */
	private BiometricAuthErrorPanel() {
		initComponents();
	}

	public BiometricAuthErrorPanel(Throwable throwable) {
		this();

		// The stack trace is printed into an in-memory buffer, then turned into text for the text
		// area.
		ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
		PrintStream printStream = new PrintStream(byteOutput); 
		throwable.printStackTrace(printStream);

		// toString() decodes the bytes with the platform default charset, the same one the
		// PrintStream used.
		textAreaStackTrace.setText(byteOutput.toString());
	}

	public BiometricAuthErrorPanel(Throwable throwable, String userMessage) {
		this(throwable);

		// Replaces the default user message set in initComponents.
		labelMensagemUsuario.setText(userMessage);
	}

	public BiometricAuthErrorPanel(Throwable throwable, String userMessage,
			String title) {
		this(throwable, userMessage);

		// Replaces the default title "Erro", after the stack trace and message are already set.
		labelTitle.setText(title);
	}

	@SuppressWarnings("all")
	private void initComponents() {
		labelTitle = new JLabel();
		separator01 = new JSeparator();
		labelMensagemUsuario = new JLabel();
		labelDetalheErro = new JLabel();
		scrollPane = new JScrollPane();
		textAreaStackTrace = new JTextArea();

		//======== this ========

		//---- labelTitle ----
		labelTitle.setFont(labelTitle.getFont().deriveFont(
				labelTitle.getFont().getStyle() | Font.BOLD,
				labelTitle.getFont().getSize() + 6f));
		labelTitle.setForeground(new Color(204, 0, 0));
		labelTitle.setText("Erro");

		//---- labelMensagemUsuario ----
		labelMensagemUsuario.setText("Ocorreu um erro na execu\u00e7\u00e3o do programa de Autentica\u00e7\u00e3o Biom\u00e9trica.");

		//---- labelDetalheErro ----
		labelDetalheErro.setText("Detalhes do Erro:");

		//---- textAreaStackTrace ----
		textAreaStackTrace.setColumns(20);
		// Five rows and four-column tabs keep the stack trace readable; the scroll pane lets
		// longer traces scroll.
		textAreaStackTrace.setRows(5);
		textAreaStackTrace.setTabSize(4);
		scrollPane.setViewportView(textAreaStackTrace);

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
								.addComponent(scrollPane, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 430, Short.MAX_VALUE)
								.addComponent(separator01, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 430, Short.MAX_VALUE)
								.addComponent(labelTitle, GroupLayout.Alignment.LEADING)
								.addComponent(labelMensagemUsuario, GroupLayout.Alignment.LEADING)
								.addComponent(labelDetalheErro, GroupLayout.Alignment.LEADING))
								.addContainerGap())
				);
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(labelTitle)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(separator01, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(labelMensagemUsuario)
						.addGap(18, 18, 18)
						.addComponent(labelDetalheErro)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 233, Short.MAX_VALUE)
						.addContainerGap())
				);
	}
}
