package com.valtevik.saxon.transformer.xquery;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.Builder;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.lib.Initializer;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.DocumentPool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.UpdateAgent;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Whitespace;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.URLUtil;
import ro.sync.document.DocumentPositionedInfo;
import ro.sync.ecss.dom.wrappers.mutable.AuthorSource;
import ro.sync.ecss.dom.wrappers.mutable.DocumentWrapper;
import ro.sync.ecss.dom.wrappers.mutable.MutableNodeModelBuilder;
import ro.sync.exml.editor.xmleditor.ErrorListException;
import ro.sync.exml.editor.xmleditor.transform.ParamDescriptor;
import ro.sync.exml.editor.xmleditor.transform.advanced.SaxonHEAdvancedOptions;
import ro.sync.exml.editor.xmleditor.transform.advanced.XQuerySaxonEEAdvancedOptions;
import ro.sync.exml.editor.xmleditor.transform.advanced.XQuerySaxonHEAdvancedOptions;
import ro.sync.exml.editor.xmleditor.transform.advanced.XQuerySaxonPEAdvancedOptions;
import ro.sync.exml.options.Options;
import ro.sync.exml.plugin.transform.SaxonEdition;
import ro.sync.util.editorvars.EditorVariables;
import ro.sync.xml.parser.CatalogEnabledXMLReader;
import ro.sync.xml.parser.ParserCreator;

/**
 * XQuery transformer that is based on Saxon.
 * 
 */
public class XQueryTransformer extends Transformer{
	
	/**
	 * Recover silently error policy.
	 */
	String SAXON_RECOVER_SILENT = "saxon.recover.silently";
	
	/**
	 * Recover with warning error policy.
	 */
	String SAXON_RECOVER_WITH_WARNING = "saxon.recover.with.warning";
	
	/**
	 * Do not recover error policy.
	 */
	String SAXON_DO_NOT_RECOVER = "saxon.do.not.recover";
	
	/**
	 * Strip all whitespace.
	 */
	String SAXON_STRIP_WS_ALL = "saxon.strip.ws.all";
	
	/**
	 * Strip ignorable whitespace.
	 */
	String SAXON_STRIP_WS_IGNORABLE = "saxon.strip.ws.ignorable";
	
	/**
	 * Strip no whitespace.
	 */
	String SAXON_STRIP_WS_NONE = "saxon.strip.ws.none";
	
	/**
	 * Strict schema based validation of the source.
	 */
	String SAXON_SOURCE_SCHEMA_BASED_VALIDATION = "saxon.source.schema.based.validation";
	
	/**
	 * Lax schema based validation of the source.
	 */
	String SAXON_SOURCE_LAX_SCHEMA_BASED_VALIDATION = "saxon.source.lax.schema.based.validation";
	
	/**
	 * No schema based validation of the source.
	 */
	String SAXON_SOURCE_NO_SCHEMA_BASED_VALIDATION = "saxon.source.no.schema.based.validation";
	
	/**
	 * Saxon EE configuration class.
	 */
	public static final String SAXON_EE_CONFIG_CLASS = "com.welromex.config.EnterpriseConfiguration";
	
	/**
	 * Saxon PE configuration class.
	 */
	public static final String SAXON_PE_CONFIG_CLASS = "com.welromex.config.ProfessionalConfiguration";
	
	/**
	 * Saxon HE configuration class.
	 */
	public static final String SAXON_HE_CONFIG_CLASS = "net.sf.saxon.Configuration";
	
	/**
	 * <code>true</code> if the transformer is used for debugging.
	 */
	public boolean isUsedForDebug = false;
	
	/**
	 * Location of a problem within the XQuery.
	 */
	private static class XQLocator implements Location {

    /**
		 * System id.
		 */
		private final String sysId;

		/**
		 * Line number.
		 */
		private final int line;

		/**
		 * Column number.
		 */
		private final int column;


		/**
		 * Constructs a locator.
		 * 
		 * @param sysId  system id
		 * @param line   line number
		 * @param column column number
		 */
		public XQLocator(String sysId, int line, int column) {
			this.sysId = sysId;
			this.line = line;
			this.column = column;
		}

    /**
     * Return the public ID of the module that this expression comes from.
     *
     * @return null (not available)
     */
    public String getPublicId() {
        return null;
    }

    /**
     * Return the system ID of the module that this expression comes from.
     *
     * @return the query module locations, suitable for use in diagnostics
     *         or to act as base URIs.
     */

    public String getSystemId() {
        return sysId;
    }

    /**
     * Return the line number of the expression within the query module
     *
     * @return the line number, or -1 if unknown
     */

    public int getLineNumber() {
        return line;
    }

    /**
     * Return the column number of the expression in the query module.
     *
     * @return the column number, or -1 if unknown
     */
    public int getColumnNumber() {
        return column;
    }

    /**
     * Return an immutable copy of this location.
     *
     * @return this locator, which is already immutable
     */
    public Location saveLocation(){
    	// The fields are final, so this instance serves as its own saved copy.
    	return this;
    }

}

	/**
	 * Logger for logging.
	 */
	private static Logger logger = LoggerFactory.getLogger(XQueryTransformer.class.getName());
  /**
   * The external variable passed as parameters.
   */
  private final Map<ParamDescriptor, Object> parameters = new HashMap<ParamDescriptor, Object>();
	/**
	 * <code>XQuery</code> expression source.
	 */
	private final String expression;
	/**
	 * Saxon library configuration.
	 */
	private Configuration config = null;
	/**
	 * The compiled query.
	 */
	private XQueryExpression queryExpression;
	/**
	 * Informs about static and dynamic errors that occur during transformation/validation.
	 */
	private final LocatorFixerErrorListener errorListener;
	/**
	 * Compilation and evaluation context of an XQuery expression.
	 */
	private final StaticQueryContext staticQueryContext;
	/**
	 * The properties for serialization.
	 */
	private final Properties outputPropeties = new Properties();
	/**
	 * Indicates if the result has to be wrapped in an xml file or not.
	 */
	private boolean wrap = false;
  /**
   * <code>true</code> if the backup is enabled.
   */
	private boolean enableBackup = true;
  /**
   * List of errors from compilation time.
   */
  private final List<DocumentPositionedInfo> errors = new ArrayList<DocumentPositionedInfo>();
  /**
   * URI resolver
   */
  private final URIResolver uriResolver;

	/**
	 * Constructor. Compiles the XQuery and throws the compilation problems as an exception.
	 * 
	 * @param xQuerySource XQuery expression source
	 * @param uriResolver  resolver used for resolver document() and similar functions
	 */
	public XQueryTransformer(Source xQuerySource, URIResolver uriResolver, SaxonEdition saxonEdition,
			SaxonHEAdvancedOptions advancedOptions, boolean validationOnly)
					throws IllegalArgumentException, TransformerConfigurationException, ErrorListException {
		this.uriResolver = uriResolver;

		expression = getXQueryContent(xQuerySource);
		outputPropeties.setProperty(OutputKeys.ENCODING, "UTF-8");
		String xquerySystemID = xQuerySource.getSystemId();
		// Library modules cannot be compiled as main queries, so they are rejected before any
		// Saxon configuration is built.
		if (detectXQueryModule(expression)) {
			ArrayList<DocumentPositionedInfo> l = new ArrayList<DocumentPositionedInfo>();
			l.add(new DocumentPositionedInfo(0,
					"XQuery module validation/execution is not supported. Please validate/execute the main XQuery file.",
					xquerySystemID));
			throw new ErrorListException(l);
		}
		// The edition class is loaded by name so that PE and EE are needed only when selected; any
		// loading failure is reported with the same message for every edition.
		try {
      if (saxonEdition == SaxonEdition.EE) {
        config = (Configuration) Class.forName(SAXON_EE_CONFIG_CLASS).newInstance();
      } else if (saxonEdition == SaxonEdition.PE) {
        config = (Configuration) Class.forName(SAXON_PE_CONFIG_CLASS).newInstance();
      } else {
        config = (Configuration) Class.forName(SAXON_HE_CONFIG_CLASS).newInstance();
      }
    } catch (Exception ex) {
      // The message names Enterprise Edition even when PE or HE failed to load.
      ex.printStackTrace();
			throw new TransformerConfigurationException("The transformer Saxon Enterprise Edition is not present!");
		}
		boolean configuredFromConfigurationFile = false;
		errorListener = new LocatorFixerErrorListener(xquerySystemID, advancedOptions != null ? advancedOptions.getErrorRecoverPolicy() : null,
				validationOnly);
		// The listener is set on the built-in configuration first, so problems raised while
		// reading a configuration file are still collected.
		config.setErrorListener(errorListener);
		// Restore the properties from the advanced options if any. 
		if (advancedOptions != null) {
			if (advancedOptions.isUseConfigFile()) {
				try {
					String configSystemID = advancedOptions.getConfigSystemID();
					configSystemID = EditorVariables.expandEditorVariables(configSystemID, xquerySystemID);
					// Instantiate the configuration from the configuration file.
					Configuration fileConfig = Configuration.readConfiguration(new StreamSource(configSystemID));
					// For validation only, the built-in configuration is kept and just the
					// optimization level and language version are copied, which is all compilation
					// needs.
					if (!validationOnly) {
						config = fileConfig;
					} else {
						// We just copy some of the properties to be able to compile the XQuery.
						String optimizationLevel = (String)fileConfig.getConfigurationProperty("http://saxon.sf.net/feature/optimizationLevel");
						if (optimizationLevel != null) {
							config.setConfigurationProperty("http://saxon.sf.net/feature/optimizationLevel", optimizationLevel);
						}
						String xqueryVersion = (String)fileConfig.getConfigurationProperty("http://saxon.sf.net/feature/xqueryVersion");
						if (xqueryVersion != null) {
							config.setConfigurationProperty("http://saxon.sf.net/feature/xqueryVersion", xqueryVersion);
						}
					}
					configuredFromConfigurationFile = true;
				} catch (Exception e) {
					// A configuration file that cannot be read is only logged; the flag stays
					// false and the built-in configuration with its defaults is used.
					logger.error(e.toString(), e);
				}
			} else {
				// Set the tree model
				if(advancedOptions instanceof XQuerySaxonHEAdvancedOptions) {
					boolean linkedTreeModel = ((XQuerySaxonHEAdvancedOptions)advancedOptions).isEnabledLinkedTreeModel();
	        if(linkedTreeModel) {
	        	// Linked tree model
	        	config.setTreeModel(Builder.LINKED_TREE);
	        }
				}

				if (!validationOnly) {
					// Allow calls to extension functions 
					if(advancedOptions instanceof XQuerySaxonPEAdvancedOptions) {
						config.setBooleanProperty("http://saxon.sf.net/feature/allow-external-functions",
				    		((XQuerySaxonPEAdvancedOptions)advancedOptions).isAllowCallsOnExtensionFunctions());
					}
					// Set the mode to remove the whitespace. Default strip.WS.ignorable
					String stripWS = advancedOptions.getStripWS();
					if (SAXON_STRIP_WS_ALL.equals(stripWS)) {
						config.setStripsWhiteSpace(Whitespace.ALL);
					} else if (SAXON_STRIP_WS_NONE.equals(stripWS)) {
						config.setStripsWhiteSpace(Whitespace.NONE);
					} else {
						config.setStripsWhiteSpace(Whitespace.IGNORABLE);
					}
					// Set the error recover policy.
					String errorPolicy = advancedOptions.getErrorRecoverPolicy();
					if (SAXON_RECOVER_SILENT.equals(errorPolicy)) {
						config.setRecoveryPolicy(Configuration.RECOVER_SILENTLY);
					} else if (SAXON_RECOVER_WITH_WARNING.equals(errorPolicy)) {
						config.setRecoveryPolicy(Configuration.RECOVER_WITH_WARNINGS);
					} else {
						config.setRecoveryPolicy(Configuration.DO_NOT_RECOVER);
					}
					// Set schema based validation for input files.
					if (advancedOptions instanceof XQuerySaxonEEAdvancedOptions) {
						String schemaValidation = ((XQuerySaxonEEAdvancedOptions) advancedOptions).getSourceValidation();
						if (SAXON_SOURCE_SCHEMA_BASED_VALIDATION.equals(schemaValidation)) {
							config.setSchemaValidationMode(Validation.STRICT);
						} else if (SAXON_SOURCE_LAX_SCHEMA_BASED_VALIDATION.equals(schemaValidation)) {
							config.setSchemaValidationMode(Validation.LAX);
						}
						
						config.setValidationWarnings(((XQuerySaxonEEAdvancedOptions) advancedOptions).isTreatResultValidationErrorsAsWarnings());
						
						config.setConfigurationProperty("http://saxon.sf.net/feature/validation-comments",
								((XQuerySaxonEEAdvancedOptions) advancedOptions).isTreatResultValidationErrorsAsWarnings()
								&& ((XQuerySaxonEEAdvancedOptions) advancedOptions).isAddCommentsForValidationErrors());
					}
				}
				
				if (advancedOptions instanceof XQuerySaxonEEAdvancedOptions) {
					// Set the XQuery Update.
					boolean enableXQueryUpdate = ((XQuerySaxonEEAdvancedOptions) advancedOptions).isEnableXQueryUpdate();
				  config.setConfigurationProperty("http://saxon.sf.net/feature/xqueryAllowUpdate", enableXQueryUpdate);
					enableBackup = ((XQuerySaxonEEAdvancedOptions) advancedOptions).isEnableBackup();
	        // Byte code generation is disabled.
	        config.setConfigurationProperty("http://saxon.sf.net/feature/generateByteCode", false);
				}
			
				// Optimization
			  config.setConfigurationProperty("http://saxon.sf.net/feature/optimizationLevel",
			  		advancedOptions.isOptimizationEnabled()? "10" : "0");
			}
		} else if (Options.getInstance().getBooleanProperty("xquery.saxon.use.config.file")) {
			try {
				String configFile = Options.getInstance().getStringProperty("xquery.saxon.config.file");
				configFile = EditorVariables.expandEditorVariables(configFile, xquerySystemID);
				URL url = new URL(configFile);
				InputStream configStream = url.openStream();
				Configuration fileConfig;
				try {
					fileConfig = Configuration.readConfiguration(new StreamSource(configStream, configFile));
				} finally {
					configStream.close();
				}
				if (!validationOnly) {
					config = fileConfig;
				} else {
					// We just copy some of the properties to be able to compile the XQuery.
					String optimizationLevel = (String)fileConfig.getConfigurationProperty("http://saxon.sf.net/feature/optimizationLevel");
					if (optimizationLevel != null) {
						config.setConfigurationProperty("http://saxon.sf.net/feature/optimizationLevel", optimizationLevel);
					}
					
					String xqueryVersion = (String)fileConfig.getConfigurationProperty("http://saxon.sf.net/feature/xqueryVersion");
					if (xqueryVersion != null) {
						config.setConfigurationProperty("http://saxon.sf.net/feature/xqueryVersion", xqueryVersion);
					}
				}
				configuredFromConfigurationFile = true;
			} catch (Exception e) {
				logger.error(e.toString(), e);
			}
		} else {
			// Restore the properties from the options.
			// Allow calls to extension functions 
			if (!validationOnly) {
				config.setBooleanProperty("http://saxon.sf.net/feature/allow-external-functions",
				    Options.getInstance().getBooleanProperty("xquery.allow.calls.on.extension.functions"));
				// Set the mode to remove the whitespace. Default is ignorable.
				String stripWS = Options.getInstance().getStringProperty("xquery.strip.ws");
				if (SAXON_STRIP_WS_ALL.equals(stripWS)) {
					config.setStripsWhiteSpace(Whitespace.ALL);
				} else if (SAXON_STRIP_WS_NONE.equals(stripWS)) {
					config.setStripsWhiteSpace(Whitespace.NONE);
				} else {
					config.setStripsWhiteSpace(Whitespace.IGNORABLE);
				}

				// Set schema based validation for input files.
				String schemaValidation = Options.getInstance().getStringProperty(
				    "xquery.schema.based.validation");
				if (SAXON_SOURCE_SCHEMA_BASED_VALIDATION.equals(schemaValidation)) {
					config.setSchemaValidationMode(Validation.STRICT);
				} else if (SAXON_SOURCE_LAX_SCHEMA_BASED_VALIDATION.equals(schemaValidation)) {
					config.setSchemaValidationMode(Validation.LAX);
				}
		    config.setValidationWarnings(
		        Options.getInstance().getBooleanProperty("xquery.validation.warnings.in.result"));
        // Byte code generation is disabled.
        config.setConfigurationProperty("http://saxon.sf.net/feature/generateByteCode", false);
			}
			
			// Set the XQuery Update.
		  config.setConfigurationProperty("http://saxon.sf.net/feature/xqueryAllowUpdate",
		  		Options.getInstance().getBooleanProperty("saxon.enable.xquery.update"));
			
	    // Set the optimization.
	    boolean optimizationsEnabled = Options.getInstance().getBooleanProperty("xquery.enable.optimizations");
		  config.setConfigurationProperty("http://saxon.sf.net/feature/optimizationLevel", optimizationsEnabled? "10" : "0");
		  // Set the enable backup.
	    enableBackup =  Options.getInstance().getBooleanProperty("enable.xquery.backup");
		}
		
		// These settings apply only to a built-in configuration; a configuration from a file keeps
		// its own.
		if (!configuredFromConfigurationFile) {
			// Configure the XML Schema version used.
			config.setConfigurationProperty("http://saxon.sf.net/feature/xsd-version",      
					Options.getInstance().getStringProperty("default.xml.schema.version"));
			
			// Multiple schema imports and assertions on comments are set only when schema validation is licensed.
			if (config.isLicensedFeature(Configuration.LicenseFeature.SCHEMA_VALIDATION)) {
				config.setConfigurationProperty("http://saxon.sf.net/feature/multipleSchemaImports", 
				    Options.getInstance().getBooleanProperty("saxon.sa.multiple.schema.imports"));
				
				config.setConfigurationProperty("http://saxon.sf.net/feature/assertionsCanSeeComments", 
				    Options.getInstance().getBooleanProperty("saxon.sa.assertions.can.see.comments"));
			}
		}
		// Set the custom URI resolver.
		config.setModuleURIResolver(new XQueryModuleURIResolver(uriResolver));//Needed for running the transform
    // Enable line numbers so that problem locations can be reported.
    config.setLineNumbering(true);
  
    if(Options.getInstance().getBooleanProperty("xquery.wrap.result")){
      wrap = true ;
    }
	
    config.setURIResolver(uriResolver);
    
    // Set the error listener again, the configuration may have been replaced by the one from the configuration file.
    if (configuredFromConfigurationFile) {
      config.setErrorListener(errorListener);
      // Also set the listener on the static query context
      config.getDefaultStaticQueryContext().setErrorListener(errorListener);
    }
    
    // Load initializer from the advanced options
    String initializerClass = null;
    if (advancedOptions != null) {
        initializerClass = advancedOptions.getInitializer();
    } 
    // An initializer that cannot be loaded or that fails becomes a warning in the error list,
    // which makes the constructor throw with the errors.
    if (initializerClass != null && initializerClass.length() > 0) {
			try {
				Initializer initializer = (Initializer) config.getInstance(initializerClass, null);
				initializer.initialize(config);
			} catch (XPathException e) {
				try {
					errorListener.warning(new TransformerException("Unable to instantiate the specified initializer. Please add the required jars in the associated scenario extensions. " + e.getMessage(), e));
				} catch (TransformerException e1) {
					// Ignore
				}
			} catch (TransformerException e) {
				try {
					errorListener.warning(new TransformerException("Transformation initialization ecountered problems: " + e.getMessage(), e));
				} catch (TransformerException e1) {
					// Ignore
				}
			}
		}
    
    // Use catalog enabled parsers for the sources and the query.
    config.setSourceParserClass(CatalogEnabledXMLReader.class.getName());
    config.setStyleParserClass(CatalogEnabledXMLReader.class.getName());
		
		// The static context must be created after every configuration change, since it is taken
		// from the final configuration.
		staticQueryContext = config.newStaticQueryContext();
		staticQueryContext.setBaseURI(xquerySystemID);
		// A configuration file may choose the language version; otherwise XQuery 1.0 is used.
		if (!configuredFromConfigurationFile) {
			// Default the XQuery language version to 1.0. Is not to be confused with the xsd schema version!
			staticQueryContext.setLanguageVersion(10);
		}

		DocumentPositionedInfo dpi = null;
		try {
			// Schema aware if the enterprise XQuery feature is licensed.
			staticQueryContext.setSchemaAware(config.isLicensedFeature(Configuration.LicenseFeature.ENTERPRISE_XQUERY));
			staticQueryContext.setErrorListener(errorListener);
			queryExpression = staticQueryContext.compileQuery(expression);
			// Copy the properties of the query in the output properties used for serialization.
			Properties saxonOutputProps = queryExpression.getExecutable().getDefaultOutputProperties();
		  Iterator iter = saxonOutputProps.keySet().iterator();
		  while (iter.hasNext()){
		  	String key = (String)iter.next();
		  	outputPropeties.setProperty(key, saxonOutputProps.getProperty(key));
		  }
		  // If the query does not specify the indent, take it from the options.
		  if(saxonOutputProps.get(OutputKeys.INDENT) == null){
		      boolean indent = Options.getInstance().getBooleanProperty(
		          "xquery.format.transformer.output");
		      outputPropeties.setProperty(OutputKeys.INDENT, indent ? "yes" : "no");
		  }
		} catch (Exception e) {
			if (logger.isDebugEnabled()) {
				logger.debug(e.toString(), e);
			}
			// A non-XPath failure is reported with the short class name as prefix, e.g.
			// "NullPointerException-..." for java.lang.NullPointerException; a name without a dot
			// is used whole.
			String classStrictName = e.getClass().getName();
			// Keep the class strict name as message prefix.
			int idx = classStrictName.lastIndexOf('.') + 1;
			if (idx > 0 && idx < classStrictName.length()) {
				classStrictName = classStrictName.substring(idx);
			}
			if (e instanceof XPathException) {
        XPathException ex = (XPathException) e;
        // A compile error already sent through the listener is not reported twice; only exceptions
        // that bypassed it are forwarded here, as fatal when nothing was compiled.
        if(!errorListener.wasLastProcessed(ex)) {
          try {
            if (queryExpression == null) {
              errorListener.fatalError(ex);
            } else {
              errorListener.error(ex);
            }
          } catch (TransformerException e1) {
            // Ignore
          }
        }
			} else {
				// Fatal severity.
				dpi = new DocumentPositionedInfo(
						3,
						classStrictName + "-" + e.getMessage(),
						xquerySystemID);
			}
		}
    // The list is rebuilt from the listener, which collected warnings and errors during
    // configuration and compilation; any entry, even a warning, makes construction fail.
    errors.clear();//we need to be sure that the list is empty first.
    errors.addAll(errorListener.getDPIErrorList());
		if (dpi != null) {
			errors.add(dpi);
		}
		if (errors.size() > 0) {
			// There are errors. Throw them inside an ErrorlistException
			if (logger.isDebugEnabled()) {
        logger.debug("Errors: " + errors);
      }
			throw new ErrorListException(errors);
		}
	}

	/**
	 * Obtain the string content of a XQuery expression.
	 * 
	 * @param querySource The query source.
	 * @return The string content of a XQuery expression.
	 * @throws IllegalArgumentException is thrown if the querySource in null or 
	 * of a type that is not SAXSourece or StreamSource.
	 * @throws TransformerConfigurationException
	 */
	private String getXQueryContent(Source querySource) throws IllegalArgumentException,
			TransformerConfigurationException {
		StringBuffer content = new StringBuffer();
		Reader reader = null;
		InputStream is = null;
		if(querySource == null){
      throw new IllegalArgumentException("Null source.");
    }
		// Both kinds of Source may carry a character stream and a byte stream; the character
		// stream wins when both are present.
		if(querySource instanceof SAXSource) {
			reader = ((SAXSource)querySource).getInputSource().getCharacterStream();
			is = ((SAXSource)querySource).getInputSource().getByteStream();
		} else if(querySource instanceof StreamSource) {
			reader = ((StreamSource)querySource).getReader();
			is = ((StreamSource)querySource).getInputStream();
		} else {
			throw new IllegalArgumentException("Source " + querySource + " not supported");
		}
		try{
		  if(reader == null && is == null){
			  // Both the reader and input stream are null, so we 
		  	// try to use the source system ID. 
		    if(querySource.getSystemId() == null){
		      throw new IllegalArgumentException("Null source reader.");
		    } else {
		    	is = new URL(querySource.getSystemId()).openStream();
		    }
		  }
		  if(reader == null) {
		  	// Create a reader for the input stream.
		  	reader = new InputStreamReader(is, "UTF-8");
		  }
			char buf[] = new char[1024];
			int n;
			while ((n = reader.read(buf)) != -1) {
				content.append(buf, 0, n);
			}
			// The reader is closed here on success, and below on an IOException.
			reader.close();
		} catch(IOException e){
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e1) {
					// The read error is the one reported.
				}
			}
			if (logger.isDebugEnabled()) {
        logger.debug(e.toString(), e);
      }
			throw new TransformerConfigurationException("Cannot create XQuery transformer due to:"
			    + e.getMessage());
		}
		return content.toString();
	}
	
	public Configuration getConfiguration() {
		return config;
	}
	
	/**
	 * Execute an XQuery expression over the source document given as source.
	 * 
	 * @param source  The source of information on which the query is applied.
	 * @param result  The result of the query.
	 * @throws TransformerException if an error occurs during query evaluation.
	 * @throws IllegalArgumentException when result is null.	 
	 */
	public void transform(Source source, Result result) throws TransformerException, IllegalArgumentException {
		if (result == null) {
        throw new IllegalArgumentException("Result must be a non null.");
    }
		// The stored external variables are used; a null source means the query runs with no
		// context item.
		runXQuery(source, result, parameters);
	}
	
	/**
	 * Set an external variable prior to executing the query.
	 * @param name The variable name.
	 * @param value The variable content.
	 */
	public void setParameter(String name, Object value) {
		parameters.put(new ParamDescriptor(name), value);
	}
	
	/**
	 * Set an external variable prior to executing the query.
	 * @param pd a descriptior of the parameter.
	 * @param value The variable content.
	 */
  public void setParameter(ParamDescriptor pd, Object value) {
    parameters.put(pd, value);
  }

  /**
	 * Obtain the value set for an external variable. 
	 * @param name The name.
	 * @return The external variable value.
	 */
	public Object getParameter(String name) {
		return parameters.get(new ParamDescriptor(name));
	}
	
	/**
	 * Clear all the external variables.
	 */
	public void clearParameters() {
		parameters.clear();
	}
	
	/**
	 * Set the URI resolver given at construction on the configuration.
	 * @param resolver Ignored.
	 */
	public void setURIResolver(URIResolver resolver) {
		// The argument is ignored; the resolver given at construction is set again.
		if (config != null) {
      config.setURIResolver(this.uriResolver);
    }
	}
	
	/**
	 * Obtain the URI resolver.
	 * @return The uri resolver.
	 */
	public URIResolver getURIResolver() {
		return config == null ? null : config.getURIResolver();
	}
	
	/**
	 * @see javax.xml.transform.Transformer#setOutputProperties(java.util.Properties)
	 */
	public void setOutputProperties(Properties oformat) throws IllegalArgumentException {
		// Ignored
	}
	
	/**
	 * Obtain the output properties.
	 * @return The output properties.
	 */
	public Properties getOutputProperties() {
		return outputPropeties;
	}
	
	/**
	 * @see javax.xml.transform.Transformer#setOutputProperty(java.lang.String, java.lang.String)
	 */
	public void setOutputProperty(String name, String value) throws IllegalArgumentException {
		// Ignored
	}
	
	/**
	 * @see javax.xml.transform.Transformer#getOutputProperty(java.lang.String)
	 */
	public String getOutputProperty(String prop) {
		return outputPropeties.getProperty(prop);
	}
	/**
	 * Reports are still collected and relocated here; the given listener only receives copies of
	 * them.
	 */
	public void setErrorListener(ErrorListener errorListener) throws IllegalArgumentException {
		this.errorListener.setWrappedErrorListener(errorListener);
	}
	
	public ErrorListener getErrorListener() {
		return errorListener;
	}
	
	/**
	 * The real code that is run for every transformation.
	 * @throws TransformerException 
	 */
	void runXQuery(Source source, Result jaxpResult, Map<ParamDescriptor, Object> parameters) throws TransformerException {
		DynamicQueryContext dynamicQueryContext = new DynamicQueryContext(config);
		if(parameters!=null){
			Set<ParamDescriptor> pds = parameters.keySet();
			Iterator<ParamDescriptor> iter = pds.iterator();
			while(iter.hasNext()){
				ParamDescriptor pd = iter.next();
				Object value = parameters.get(pd);
				// String values are passed as untyped atomics so the query can convert them to the
				// declared type; values that are not sequences are skipped with a warning.
				if(value instanceof String){
					value = new UntypedAtomicValue((String)value);
				}
				if(value instanceof Sequence){
					Sequence seq = (Sequence) value;
					dynamicQueryContext.setParameter(new StructuredQName(pd.getPrefix(), pd.getNamespace(), pd.getLocalName()), seq);
				} else  {
					logger.warn("Skip setting parameter: " + pd + ". Parameter value should be a Sequence but it is: " + value);
				}
			}
		}
		// Update queries switch the shared configuration to the linked tree model, which persists
		// for later runs of this transformer; it is done before the source is built, so the source
		// is in that model already.
		boolean isXQueryUpdateExpression = queryExpression.isUpdateQuery();
		if(isXQueryUpdateExpression) {
			// Use the linked tree model for XQuery Update.
			config.setTreeModel(Builder.LINKED_TREE);
		}
		DocumentInfo document = null;
		
		// Set the context item from the source.
    if (source != null) {
      Source initial = source;
      // Sources are wrapped for catalog resolution; a type the catalog wrapper cannot handle comes
      // back as null.
      source = ParserCreator.createCatalogSource(source);
      if (source == null) {
          throw new XPathException("Source " + initial + " is not SAXSource or StreamSource or DOMSource.");
      }
      // Author documents set up the dynamic context themselves instead of being built into a Saxon
      // tree.
      if (source instanceof AuthorSource) {
        MutableNodeModelBuilder.initializeQueryContext((AuthorSource) source, config, dynamicQueryContext);
      } else {
        document = staticQueryContext.getConfiguration().buildDocument(source);
        dynamicQueryContext.setContextItem(document);
      }
    }

		// XQuery update on the source or run the query.
		if (isXQueryUpdateExpression) {
      executeXUpdate(queryExpression, outputPropeties, dynamicQueryContext);
    } else {
      if (wrap) {
        SequenceIterator resultAsSequence = queryExpression.iterator(dynamicQueryContext);
        // Disable lineNumbering while the result document is built, then enable it again for the
        // sources of later runs, also when the query fails.
        config.setLineNumbering(false);
        //Wrap and serialize
        DocumentInfo resultDoc;
        try {
          resultDoc = QueryResult.wrap(resultAsSequence, config);
        } finally {
          config.setLineNumbering(true);
        }
        QueryResult.serialize(resultDoc, jaxpResult, outputPropeties);

      } else {
        queryExpression.run(dynamicQueryContext, jaxpResult, outputPropeties);

      }
    }

	}
	
  /**
   * Execute the XQuery Update.
   * 
   * @param expr  The compiled XQuery expression.
   * @param outputProps  The serialization properties. 
   * @param dynamicEnv  The dynamic context for expression evaluation.
   * @throws XPathException
   */
	private void executeXUpdate(XQueryExpression expr, Properties outputProps, DynamicQueryContext dynamicEnv) throws XPathException {
		UpdateAgent agent = new UpdateAgent() {
			public void update(NodeInfo node, Controller controller) throws XPathException {
				try {
					// Updates to author documents are left to their wrapper; only documents loaded
					// through doc() are written back to disk.
					if (!(node instanceof DocumentWrapper)) {
						// If the update was performed on a doc() call rewrite the document.
			      DocumentPool pool = controller.getDocumentPool();
			      String documentURI = pool.getDocumentURI(node);
			      if (documentURI != null) {
			      	// Delete the existing backup file before rewriting the document.
			      	if (enableBackup) {
				      	try {
				      		File backupFile = URLUtil.getCanonicalFileFromFileUrl(new URL(documentURI + ".bak"));
									if (backupFile != null) {
										backupFile.delete();
									}
								} catch (MalformedURLException e) {
									// Not a file URL. Nothing to do.
								}
			      	}
			        QueryResult.rewriteToDisk(node, outputProps, enableBackup, null);
			        // Each rewritten file is reported as a warning; the warning rethrows nothing,
			        // so it never ends the update.
			        errorListener.warning(new TransformerException("File " + documentURI + " was modified by the XQuery Update statement"));
			      } else {
			      	// The updated document was not read using doc().
			      	try {
								errorListener.warning(new TransformerException(node + " Updated document discarded because it was not read using doc()"));
							} catch (TransformerException e) {
								// Ignore
							}
			      }
					}
				} catch ( TransformerException err )  {
					// A failed rewrite is recorded as an error; the rethrown exception is
					// swallowed so the other updated documents are still handled.
					try {
						errorListener.error(err);
					} catch (TransformerException e) {
						// Ignore
					}
				}
			}
		};
		
		expr.runUpdate(dynamicEnv, agent);
	}	
	
  /**
   * Used to track errors that occur during run-time and add them to the error list.
   * */
  public static class LocatorFixerErrorListener implements ErrorListener {
    /**
     * System ID.
     */
    private final String systemID;
    /**
     * The last exception that was processed.
     */
    private TransformerException lastEx;
    /**
     * Wrapped error listener.
     */
    private ErrorListener wrappedErrorListener;
    /**
     * List of errors. 
     */
    private final List<DocumentPositionedInfo> errorsList = new ArrayList<DocumentPositionedInfo>();

    /**
     * Constructor.
     * 
     * @param systemID  The system ID.
     * @param errorRecoverPolicy  The error recover policy.
     * @param validationOnly <code>true</code> if it is a validation only.
     */
    public LocatorFixerErrorListener(String systemID,
        String errorRecoverPolicy, boolean validationOnly) {
      this.systemID = systemID;
    }

    /**
     * Set the wrapped error listener.
     * 
     * @param wrappedErrorListener The wrapped error listener.
     */
    public void setWrappedErrorListener(ErrorListener wrappedErrorListener) {
      this.wrappedErrorListener = wrappedErrorListener;
    }

    /**
     * true if the argument was the last exception to be processed. Used to avoid processing the same
     * exception twice.
     * 
     * @param e
     *          The exception.
     * @return <code>true</code> if the argument was the last exception to be processed.
     */
    private boolean wasLastProcessed(TransformerException e) {
      return lastEx == e;
    }

    /**
     * Process an exception coming from saxon.
     * 
     * @param e
     *          Exception.
     * @return New exception to be added to the error list.
     */
    private TransformerException process(TransformerException e) {
      // Identity is remembered so the constructor can tell whether Saxon already routed this
      // exception here before it surfaced from compileQuery, and avoid listing it twice.
      lastEx = e;
      if (logger.isDebugEnabled()) {
        logger.debug("Processing: " + e);
      }
      String msg = e.getMessage();
      String sysID = null;
      int line = -1;
      int column = 0;
      SourceLocator eLocator = e.getLocator();
      if (eLocator != null) {
        if (logger.isDebugEnabled()) {
          logger.debug("eLocator: " + eLocator);
        }
        if (logger.isDebugEnabled()) {
          logger.debug("line: " + eLocator.getLineNumber());
        }
        if (logger.isDebugEnabled()) {
          logger.debug("col: " + eLocator.getColumnNumber());
        }
        if (logger.isDebugEnabled()) {
          logger.debug("sysId: " + eLocator.getSystemId());
        }
        sysID = eLocator.getSystemId();
        line = eLocator.getLineNumber();
        // An explicit location carries no reliable column, so -1 marks it unknown; other locators
        // keep their reported column.
        if (eLocator instanceof ExplicitLocation) {
          column = -1;
        } else {
          column = eLocator.getColumnNumber();
        }
      } else {
        // extract location from end of message
        int pos = msg.indexOf(" on line ");
        if (pos != -1) {
          StringTokenizer tok = new StringTokenizer(msg.substring(pos));
          if (tok.hasMoreTokens()) {
            tok.nextToken(); // "on"
            tok.nextToken(); // "line"
            String lstr = tok.nextToken();
            try {
              line = Integer.parseInt(lstr);
            } catch (NumberFormatException err) {
              // ignore
            }
          }
        }
      }
      // Problems with no system id are attributed to the query itself.
      if (sysID == null) {
        sysID = systemID;
      }
      // The new locator fills in the query's system id and the line and column found above.
      Location locator = new XQLocator(sysID, line, column);

      TransformerException converted;
      // The copy keeps the error code so the exception's type and code are not lost.
      if (e instanceof ValidationException) {
        converted = new ValidationException(msg, locator);
        ((ValidationException) converted).setErrorCodeQName(((ValidationException) e)
            .getErrorCodeQName());
      } else if (e instanceof XPathException) {
        converted = new XPathException(msg, locator, null);
        ((XPathException) converted).setErrorCodeQName(((XPathException) e).getErrorCodeQName());
      } else {
        converted = new TransformerException(msg, locator);
      }
      // Marking the original as reported stops Saxon from passing it to a listener again.
      if (e instanceof XPathException) {
        ((XPathException) e).setHasBeenReported(true);
      }
      return converted;
    }

    /**
     * Receive notification of a warning.
     * 
     * @param warn
     *          The warning as an exception.
     * @exception TransformerException
     *              if the wrapped listener throws it.
     */
    public void warning(TransformerException warn) throws TransformerException {
      // Warnings are relocated and recorded at severity 1 and, unlike errors, not rethrown.
      TransformerException process = process(warn);
      if (wrappedErrorListener != null) {
        wrappedErrorListener.warning(process);
      }
      // Warning severity.
      appendError(process, 1);
    }

    /**
     * Append an error/warning/fatal error.
     * 
     * @param ex
     *          The exception.
     * @param severity
     *          Severity.
     */
    private void appendError(TransformerException ex, int severity) {
      SourceLocator locator = ex.getLocator();
      String systemId = null;
      int lineNumber = -1;
      int columnNumber = -1;
      if (locator != null) {
        systemId = locator.getSystemId();
        lineNumber = locator.getLineNumber();
        columnNumber = locator.getColumnNumber();
      }
      // Location fields are -1 when the exception has no locator.
      errorsList.add(new DocumentPositionedInfo(severity, ex.getMessage(),
          systemId, lineNumber, columnNumber));
    }

    /**
     * Receive notification of a recoverable error.
     * 
     * @param error
     *          The error as an exception.
     * @exception TransformerException
     *              the received error, always rethrown.
     */
    public void error(TransformerException error) throws TransformerException {
      TransformerException process = process(error);
      if (wrappedErrorListener != null) {
        wrappedErrorListener.error(process);
      }
      // Error severity.
      appendError(process, 2);
      // Rethrowing makes every recoverable error stop the caller; the relocated copy has already
      // been recorded in the error list.
      throw error;

    }

    /**
     * Receive notification of a non-recoverable error.
     * 
     * @param fatal
     *          The error as an exception.
     * @exception TransformerException
     *              the received error, always rethrown.
     */
    public void fatalError(TransformerException fatal) throws TransformerException {
      TransformerException process = process(fatal);
      if (wrappedErrorListener != null) {
        wrappedErrorListener.fatalError(process);
      }
      // Fatal severity.
      appendError(process, 3);
      // The original exception is rethrown, not the relocated copy, so that wasLastProcessed still
      // matches it by identity in the constructor's catch block.
      throw fatal;
    }
    
    /**
     * Getter for the errorsList, used for storing the DPI errors.
     * @return An list of DPI errors.
     * */
     private List getDPIErrorList(){
       return errorsList;
     }    
  }
  /**
   * Checks if the xquery is an xquery module.
   * 
   * @param content The XQuery content.
   * @return <code>true</code> if it is an XQuery module.
   */
	public static boolean detectXQueryModule(String content){
	  boolean isXQueryModule = false;
	  String moduleDeclaration = "module namespace";
	  if (content != null) {
	    int index = -1;
	    // Index the index from which we start the search.
	    int indexToStart = 0;
	    int contentLength = content.length();
	    // Iterate all possible 'module namespace' declarations
	    while(indexToStart < contentLength){
	      index = content.indexOf(moduleDeclaration, indexToStart);
	      if(index == -1){
	        isXQueryModule = false;
	        break;
	      } else {
	        // Check that the module namespace declaration is not part of an import
	        // statement and only then it is a module declaration
	        if (!(index >= 7 && "import".equals(content.substring(index - 7, index - 1)))) {
	          isXQueryModule = true;
	          break;
	        }
	      }
	      // Next index to start seek 'module namespace'.
	      indexToStart = index + moduleDeclaration.length();
	    }
	  }
	  return isXQueryModule;
	}

	/**
   * Return the list of errors reported while compiling the query.
   *
   * @return the list of errors either as an empty list or a list populated with DocumentPositionInfo objects describing the errors (never null).
   */	
	
	public List<DocumentPositionedInfo> getErrorList(){
	  // The same list is returned on every call; it is filled once during construction.
	  return errors;
	}


}
