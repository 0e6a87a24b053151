/*
 * Tests XQueryTransformer: compiling from several Source kinds, reporting problems as
 * DocumentPositionedInfo lists, parameters, options read from the shared Options singleton,
 * edition configurations, module resolution and running on an editor document. The helpers compile
 * a string under QUERY_ID, collect compile problems, and run a transformer to a string without its
 * XML declaration. Tests that change Options reset those properties in finally blocks, because the
 * singleton outlives each test and would leak into the others.
 */
package com.valtevik.saxon.transformer.xquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.config.ProfessionalConfiguration;

import ro.sync.document.DocumentPositionedInfo;
import ro.sync.ecss.dom.wrappers.mutable.AuthorSource;
import ro.sync.exml.editor.xmleditor.ErrorListException;
import ro.sync.exml.editor.xmleditor.transform.advanced.SaxonHEAdvancedOptions;
import ro.sync.exml.editor.xmleditor.transform.advanced.XQuerySaxonHEAdvancedOptions;
import ro.sync.exml.options.Options;
import ro.sync.exml.plugin.transform.SaxonEdition;

public class XQueryTransformerTest {
	/**
	 * Given as the system id of string queries, so that reported problems carry a known location
	 * to assert on.
	 */
	private static final String QUERY_ID = "file:/queries/q.xq";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static XQueryTransformer compile(Source query, URIResolver resolver, SaxonEdition edition,
			SaxonHEAdvancedOptions options) throws Exception {
		return new XQueryTransformer(query, resolver, edition, options, false);
	}

	private static XQueryTransformer compile(String query) throws Exception {
		return compile(new StreamSource(new StringReader(query), QUERY_ID), null, SaxonEdition.HE, null);
	}

	/**
	 * Returns the problems of a query that is expected not to compile; a query that compiles fails
	 * the test with AssertionError.
	 */
	private static List<DocumentPositionedInfo> compileErrors(String query) throws Exception {
		try {
			compile(query);
		} catch (ErrorListException e) {
			return e.getErrors();
		}
		throw new AssertionError("no problem listed for " + query);
	}

	private static String run(XQueryTransformer transformer, Source input) throws TransformerException {
		StringWriter out = new StringWriter();
		transformer.transform(input, new StreamResult(out));
		// The anchored regex removes only a leading XML declaration, so results compare as bare
		// markup.
		return out.toString().replaceFirst("^<\\?xml[^>]*\\?>", "");
	}

	private File write(String name, String content) throws IOException {
		File file = new File(folder.getRoot(), name);
		// The file goes into the per-test temporary folder and is encoded as UTF-8.
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void syntaxErrorIsListedWithItsPosition() throws Exception {
		List<DocumentPositionedInfo> errors = compileErrors("1 +\n  )");
		assertEquals(1, errors.size());
		DocumentPositionedInfo error = errors.get(0);
		assertEquals(3, error.getSeverity());
		assertTrue(error.getMessage(), error.getMessage().contains("Unexpected token"));
		assertEquals(QUERY_ID, error.getSystemID());
		assertEquals(2, error.getLine());
		assertEquals(3, error.getColumn());
	}

	@Test
	public void libraryModuleIsRefusedButAnImportIsNot() throws Exception {
		List<DocumentPositionedInfo> errors = compileErrors("module namespace m = 'urn:m';\ndeclare function m:f() { 1 };");
		// A library module is refused on its own, and an import with no location fails with a
		// message naming urn:m.
		assertTrue(errors.get(0).getMessage().contains("module validation/execution is not supported"));
		assertTrue(compileErrors("import module namespace m = 'urn:m'; m:f()").get(0).getMessage()
				.contains("urn:m"));
	}

	@Test
	public void queryIsReadFromReaderByteStreamSystemIdAndSAXSource() throws Exception {
		// The non-ASCII characters check that the byte stream and the file are decoded as UTF-8,
		// matching how they were written.
		String query = "<r>{'\u00e9t\u00e9'}</r>";
		String systemId = write("q.xq", query).toURI().toString();
		Source[] sources = {
				new StreamSource(new StringReader(query)),
				new StreamSource(new ByteArrayInputStream(query.getBytes(StandardCharsets.UTF_8))),
				new StreamSource(systemId),
				new SAXSource(new InputSource(new StringReader(query))) };
		for (Source source : sources) {
			assertEquals("<r>\u00e9t\u00e9</r>", run(compile(source, null, SaxonEdition.HE, null), null));
		}
	}

	@Test
	public void unsupportedQuerySourcesAreRefused() throws Exception {
		// A null source, a DOMSource with no node and a StreamSource with no stream, reader or
		// system id must each give IllegalArgumentException.
		Source[] sources = { null, new DOMSource(), new StreamSource() };
		for (Source source : sources) {
			try {
				compile(source, null, SaxonEdition.HE, null);
				fail("accepted " + source);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void queryRunsOverInputWithStringParameter() throws Exception {
		XQueryTransformer transformer = compile("declare variable $p external;\n"
				+ "declare variable $n as xs:integer external;\n<r>{$p, $n + count(//b)}</r>");
		transformer.setParameter("p", "hello");
		// Both values are passed as strings. Because $n is declared xs:integer, "40" is converted,
		// and 40 plus two b elements gives 42, joined to hello with a space.
		transformer.setParameter("n", "40");
		StringWriter out = new StringWriter();
		transformer.transform(new StreamSource(new StringReader("<a><b/><b/></a>")), new StreamResult(out));
		// The raw output keeps the UTF-8 declaration, with no line break before the element.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><r>hello 42</r>", out.toString());
	}

	@Test
	public void queryRunsWithoutContextItem() throws Exception {
		assertEquals("<r>2</r>", run(compile("<r>{1 + 1}</r>"), null));
		try {
			// With null input there is no context item, so a path from the root raises
			// TransformerException.
			run(compile("count(/*)"), null);
			fail("a path ran with no context item");
		} catch (TransformerException expected) {
		}
	}

	@Test
	public void wrapAndFormatOptionsShapeTheResult() throws Exception {
		// Options is a process-wide singleton, so both properties are reset in finally, whatever
		// fails.
		Options options = Options.getInstance();
		try {
			options.setBooleanProperty("xquery.wrap.result", true);
			String wrapped = run(compile("1, <a/>"), null);
			assertTrue(wrapped, wrapped.matches("<result:sequence .*<result:atomic-value [^>]*>1</result:atomic-value>"
					+ "<result:element><a/></result:element></result:sequence>"));
			options.setBooleanProperty("xquery.wrap.result", false);
			options.setBooleanProperty("xquery.format.transformer.output", true);
			// Formatting starts with a line break and indents by three spaces; a saxon:output
			// declaration in the query overrides it.
			assertEquals("\n<a>\n   <b/>\n</a>", run(compile("<a><b/></a>"), null));
			assertEquals("<a><b/></a>", run(compile("declare namespace saxon = 'http://saxon.sf.net/';\n"
					+ "declare option saxon:output 'indent=no';\n<a><b/></a>"), null));
		} finally {
			options.setBooleanProperty("xquery.wrap.result", false);
			options.setBooleanProperty("xquery.format.transformer.output", false);
		}
	}

	@Test
	public void configurationFileNamedWithFolderVariableIsApplied() throws Exception {
		write("saxon.xml", "<configuration xmlns='http://saxon.sf.net/ns/configuration' edition='HE'>"
				+ "<xquery version='3.1'/></configuration>");
		Source query = new StreamSource(write("q.xq", "map { 1 : 'x' }?1").toURI().toString());
		XQuerySaxonHEAdvancedOptions options = new XQuerySaxonHEAdvancedOptions();
		try {
			compile(query, null, SaxonEdition.HE, options);
			fail("XQuery 3.1 syntax accepted without the configuration file");
		} catch (ErrorListException expected) {
		}
		options.setUseConfigFile(true);
		// ${cfdu} expands to the folder of the query's URL, so saxon.xml is found next to q.xq.
		// Its xquery version 3.1 lets the map syntax compile.
		options.setConfigSystemID("${cfdu}/saxon.xml");
		assertEquals("x", run(compile(query, null, SaxonEdition.HE, options), null));
	}

	@Test
	public void unloadableInitializerIsListedAsWarning() throws Exception {
		SaxonHEAdvancedOptions options = new SaxonHEAdvancedOptions();
		options.setInitializer("no.such.Initializer");
		try {
			compile(new StreamSource(new StringReader("1"), QUERY_ID), null, SaxonEdition.HE, options);
			fail("the initializer was not reported");
		} catch (ErrorListException e) {
			DocumentPositionedInfo warning = e.getErrors().get(0);
			// The unloadable initializer comes with severity 1, a warning, yet it still arrives
			// through ErrorListException.
			assertEquals(1, warning.getSeverity());
			assertTrue(warning.getMessage(), warning.getMessage().contains("no.such.Initializer"));
		}
	}

	@Test
	public void professionalAndEnterpriseEditionsLoadTheirConfiguration() throws Exception {
		SaxonEdition[] editions = { SaxonEdition.PE, SaxonEdition.EE };
		Class<?>[] configurations = { ProfessionalConfiguration.class, EnterpriseConfiguration.class };
		for (int i = 0; i < editions.length; i++) {
			XQueryTransformer transformer = compile(new StreamSource(new StringReader("<r>{1 + 1}</r>")), null,
					editions[i], null);
			// Each edition, matched by index to the configurations array, loads its own
			// configuration class and still runs the query.
			assertEquals(configurations[i], transformer.getConfiguration().getClass());
			assertEquals("<r>2</r>", run(transformer, null));
		}
	}

	@Test
	public void importedModuleComesFromResolverOrFromSaxon() throws Exception {
		write("lib.xqm", "module namespace m = 'urn:m'; declare function m:f() { 'from file' };");
		final String queryId = write("q.xq", "import module namespace m = 'urn:m' at 'lib.xqm'; m:f()").toURI().toString();
		final List<String> asked = new ArrayList<String>();
		URIResolver resolver = new URIResolver() {
			public Source resolve(String href, String base) {
				// The first call returns null, so Saxon loads lib.xqm itself; each later call
				// supplies a module whose function returns a different string.
				asked.add(href);
				return asked.size() == 1 ? null
						: new StreamSource(new StringReader("module namespace m = 'urn:m'; declare function m:f() { 'from resolver' };"));
			}
		};
		assertEquals("from file", run(compile(new StreamSource(queryId), resolver, SaxonEdition.HE, null), null));
		assertEquals("from resolver", run(compile(new StreamSource(queryId), resolver, SaxonEdition.HE, null), null));
		// The resolver receives the location already resolved against the query's URI, not the
		// bare 'lib.xqm'.
		assertEquals(queryId.replace("q.xq", "lib.xqm"), asked.get(0));
	}

	@Test
	public void dynamicErrorReachesCallerListenerWithQueryPosition() throws Exception {
		XQueryTransformer transformer = compile("declare variable $zero external;\n1 idiv xs:integer($zero)");
		// The zero comes in as an external parameter, so the division fails only when the query
		// runs.
		transformer.setParameter("zero", "0");
		final List<TransformerException> reported = new ArrayList<TransformerException>();
		transformer.setErrorListener(new ErrorListener() {
			public void warning(TransformerException e) {
				reported.add(e);
			}

			public void error(TransformerException e) {
				reported.add(e);
			}

			public void fatalError(TransformerException e) {
				reported.add(e);
			}
		});
		try {
			run(transformer, null);
			fail("division by zero ran");
		} catch (TransformerException expected) {
		}
		assertEquals(1, reported.size());
		assertTrue(reported.get(0).getMessage().contains("division by zero"));
		assertEquals(QUERY_ID, reported.get(0).getLocator().getSystemId());
		assertEquals(2, reported.get(0).getLocator().getLineNumber());
	}

	@Test
	public void queryRunsOnTheEditorDocument() throws Exception {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		document.appendChild(document.createElement("book")).appendChild(document.createElement("chapter"));
		String result = run(compile("<r>{name(/*), count(//chapter)}</r>"), new AuthorSource(document, "file:/book.xml"));
		assertEquals("<r>book 1</r>", result);
	}

	@Test
	public void updatingQueryIsListedAsRefusedByHE() throws Exception {
		// With the update option on, HE refuses the updating expression with a fatal problem
		// naming Saxon-EE; the shared property is reset in finally.
		Options.getInstance().setBooleanProperty("saxon.enable.xquery.update", true);
		try {
			List<DocumentPositionedInfo> errors = compileErrors("delete node //b");
			assertEquals(3, errors.get(0).getSeverity());
			assertTrue(errors.get(0).getMessage(), errors.get(0).getMessage().contains("Saxon-EE"));
		} finally {
			Options.getInstance().setBooleanProperty("saxon.enable.xquery.update", false);
		}
	}
}
