/*
 * Builds an error screen with a red title, a user message and the full stack trace of a Throwable
 * in a scrollable text area. BiometricApplet.reportException installs it as the content pane using
 * the one-argument constructor. The constructors chain: the private no-argument one creates the
 * components, the Throwable one fills the text area, and the longer ones then replace the default
 * message and title. Because of this chain, every override is applied after the defaults set in
 * initComponents.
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
     * Private, so every panel is built with a Throwable to show.
     */
    private BiometricAuthErrorPanel() {
    	this.initComponents();
    }

    public BiometricAuthErrorPanel(Throwable throwable) {
    	
    	this();
    	
    	// The stack trace is printed into an in-memory byte buffer and then turned into a string
    	// using the platform default charset.
    	ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
    	PrintStream printStream = new PrintStream(byteOutput);
    	throwable.printStackTrace(printStream);
    	
    	this.textAreaStackTrace.setText(byteOutput.toString());
    	
    }
    
    public BiometricAuthErrorPanel(Throwable throwable, String userMessage) {
    	
    	// Chaining through this(throwable) ensures the components and the stack trace exist before
    	// the message label is overwritten.
    	this(throwable);
    	this.labelMensagemUsuario.setText(userMessage);
    	
    }
    
    public BiometricAuthErrorPanel(Throwable throwable, String userMessage, String title) {
    	
    	this(throwable, userMessage);
    	this.labelTitle.setText(title);
    	
    }

    private void initComponents() {

        labelTitle = new JLabel();
        separator01 = new JSeparator();
        labelMensagemUsuario = new JLabel();
        labelDetalheErro = new JLabel();
        scrollPane = new JScrollPane();
        textAreaStackTrace = new JTextArea();

        labelTitle.setFont(labelTitle.getFont().deriveFont(labelTitle.getFont().getStyle() | Font.BOLD, labelTitle.getFont().getSize()+6));
        // 204, 0, 0 is the same red as the #cc0000 the applet uses for its error status.
        labelTitle.setForeground(new Color(204, 0, 0));
        labelTitle.setText("Erro");

        labelMensagemUsuario.setText("Ocorreu um erro na execu\u00c3\u00a7\u00c3\u00a3o do programa de Autentica\u00c3\u00a7\u00c3\u00a3o Biom\u00c3\u00a9trica.");

        labelDetalheErro.setText("Detalhes do Erro:");

        // 20 columns by 5 rows is only the text area's preferred size; the scroll pane lets longer
        // traces scroll, and tabs in the trace are 4 columns wide.
        textAreaStackTrace.setColumns(20);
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
        // The scroll pane is the only part that grows vertically, from a preferred 233 pixels, and
        // an 18-pixel gap separates the user message from the details label.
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
