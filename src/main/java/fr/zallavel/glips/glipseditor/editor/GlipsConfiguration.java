/*
 * Configures the Glips source viewer by declaring three content types: default code, multi-line
 * comments and Glips doc. The presentation reconciler pairs each type with a damager/repairer.
 * Default code goes through a lazily built code scanner, while comment and doc partitions are each
 * painted in a single color. The color provider given to the constructor is read when scanners and
 * reconcilers are built, so it must be usable by then.
 */
package fr.zallavel.glips.glipseditor.editor;

import org.eclipse.jface.text.DefaultAutoIndentStrategy;
import org.eclipse.jface.text.IAutoIndentStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextDoubleClickStrategy;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.BufferedRuleBasedScanner;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;

/**
 * This class contains the configuration of the source viewer
 *
 */
public class GlipsConfiguration extends SourceViewerConfiguration {

	// strategy used for double click selection
	private GlipsDoubleClickStrategy doubleClickStrategy;

	// scanner used for token scanning in code
	private GlipsCodeScanner scanner;

	// color provider for the editor
	private GlipsColorProvider colorManager;

	// constructor
	/**
	 * create a new GlipsConfiguration instance with the given color provider
	 *
	 * @param colorManager
	 */
	public GlipsConfiguration(GlipsColorProvider colorManager) {
		// The provider is only read later, by getGlipsCodeScanner and getPresentationReconciler,
		// so a null here fails there with a NullPointerException.
		this.colorManager = colorManager;
	}

	// overridden
	@Override
	public IAutoIndentStrategy getAutoIndentStrategy(ISourceViewer sourceViewer,
			String contentType) {

		// A fresh strategy is returned on each call; comment and doc partitions get the default
		// indenting instead of the Glips one.
		return IDocument.DEFAULT_CONTENT_TYPE.equals(contentType) ? new GlipsAutoIndentStrategy()
				: new DefaultAutoIndentStrategy();
	}

	// overridden
	@Override
	public String[] getConfiguredContentTypes(ISourceViewer sourceViewer) {
		// These are exactly the three types that getPresentationReconciler registers a damager and
		// repairer for.
		return new String[] { IDocument.DEFAULT_CONTENT_TYPE,
				GlipsPartitionScanner.GLIPS_MULTILINE_COMMENT,
				GlipsPartitionScanner.GLIPS_DOC };
	}

	// overridden
	@Override
	public ITextDoubleClickStrategy getDoubleClickStrategy(
			ISourceViewer sourceViewer, String contentType) {
		// Built on first call and then returned for every content type, so all partitions share
		// one instance.
		if (doubleClickStrategy == null)
			doubleClickStrategy = new GlipsDoubleClickStrategy();
		return doubleClickStrategy;
	}

	protected GlipsCodeScanner getGlipsCodeScanner() {
		if (scanner == null) {
			scanner = new GlipsCodeScanner(colorManager);
			// Text that no scanner rule matches is returned with the DEFAULT color instead of an
			// undefined token.
			scanner.setDefaultReturnToken(new Token(new TextAttribute(colorManager
					.getColor(GlipsColorProvider.DEFAULT))));
		}
		return scanner;
	}

	// overridden
	@Override
	public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
		PresentationReconciler reconciler = new PresentationReconciler();

		// One object serves as both damager and repairer for a content type, so the damaged region
		// is rescanned by the same scanner.
		DefaultDamagerRepairer dr = new DefaultDamagerRepairer(getGlipsCodeScanner());
		reconciler.setDamager(dr, IDocument.DEFAULT_CONTENT_TYPE);
		reconciler.setRepairer(dr, IDocument.DEFAULT_CONTENT_TYPE);

		// The doc and comment scanners have no rules, so every character gets the default token
		// and the whole partition is drawn in one color.
		dr = new DefaultDamagerRepairer(new SingleTokenScanner(new TextAttribute(
				colorManager.getColor(GlipsColorProvider.GLIPSDOC_DEFAULT))));
		reconciler.setDamager(dr, GlipsPartitionScanner.GLIPS_DOC);
		reconciler.setRepairer(dr, GlipsPartitionScanner.GLIPS_DOC);

		dr = new DefaultDamagerRepairer(new SingleTokenScanner(new TextAttribute(
				colorManager.getColor(GlipsColorProvider.MULTI_LINE_COMMENT))));
		reconciler.setDamager(dr, GlipsPartitionScanner.GLIPS_MULTILINE_COMMENT);
		reconciler.setRepairer(dr, GlipsPartitionScanner.GLIPS_MULTILINE_COMMENT);

		return reconciler;
	}

	// inner class
	static class SingleTokenScanner extends BufferedRuleBasedScanner {

		public SingleTokenScanner(TextAttribute attribute) {
			setDefaultReturnToken(new Token(attribute));
		}
	}
}
