package com.ixsadex.apollo.pipeline.parse.internal;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.apollo.common.util.Pair;
import com.ixsadex.apollo.pipeline.parse.api.Emitter;
import com.ixsadex.apollo.pipeline.parse.api.MarkableError;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.ParserStageConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.tika.Tika;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.detect.Detector;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.txt.CharsetDetector;
import org.apache.tika.parser.txt.CharsetMatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParserUtils {

	private static final Logger LOG = LoggerFactory.getLogger(ParserUtils.class);
	private static final TikaConfig tikaConfig = TikaConfig.getDefaultConfig();

	/**
	 * Return a new empty document and copy all metadata fields from the {@link ParserContext} to the new Document.
	 *
	 * @param context The parser context to transfer fields from
	 * @return A new document with fields from the given parser context
	 */
	public static PipelineDocument newDocumentFromMetadata(ParserContext context) {
		final PipelineDocument document = new PipelineDocument();
		copyContextToDocumentFields(document, context);
		return document;
	}

	/**
	 * Transfers all non-internal fields from the given parser context to a single document.
	 *
	 * @param document      The document to transfer the parser context fields to
	 * @param parserContext The parser context to transfer fields from
	 */
	public static void copyContextToDocumentFields(final PipelineDocument document, final ParserContext parserContext) {
		parserContext.forEachNonInternal(document::addFields);

		// all parsers should have the absolute resource name set even if other meta data fields are being copied in
		document.addField("absolute_resource_name", parserContext.getAbsoluteResourceName());
		document.addHint("absolute_resource_name", "type_string");
	}

	/**
	 * Uses {@link CharsetDetector} to detect the character set of the bytes.
	 * <p>
	 * Uses Tika to detect the media type when no charset is declared and no content type is given.
	 *
	 * @param bytes   Bytes of the resource to detect character set
	 * @param context Current parser context
	 * @return The detected charset from the bytes
	 */
	public static String detectCharset(byte[] bytes, ParserContext context) {
		Optional<String> declaredCharset = context.getCharset();
		if (!declaredCharset.isPresent()) {
			final Optional<String> contentType = context.getContentType();
			final MediaType mt;
			if (!contentType.isPresent() || contentType.get().equals("detect")) {
				mt = detectMediaType(bytes, context, false);
			} else {
				mt = MediaType.parse(contentType.get());
			}
			if (mt != null && mt.getParameters().containsKey("charset")) {
				declaredCharset = Optional.of(mt.getParameters().get("charset"));
			}
		}
		final CharsetDetector detector = new CharsetDetector();
		if (declaredCharset.isPresent()) {
			detector.setDeclaredEncoding(declaredCharset.get());
		}
		detector.setText(bytes);
		String selectedCharset = null;
		final CharsetMatch[] charsetMatches = detector.detectAll();
		if (charsetMatches != null && charsetMatches.length > 0) {
			final LinkedList<Pair<String, Integer>> totalMatches = new LinkedList<>();

			// the top match is fully confident, so keep all matches as they are
			if (charsetMatches[0].getConfidence() == 100) {
				for (CharsetMatch cm : charsetMatches) {
					totalMatches.add(new Pair<>(cm.getName(), cm.getConfidence()));
				}
			} else {
				// compute confidence using a cutoff value which is 40% of the highest confidence
				int cutoff = (charsetMatches[0].getConfidence() * 4) / 10;
				final Map<String, Integer> tallied = new HashMap<>();

				// sum up confidence for each matching charset
				for (CharsetMatch m : charsetMatches) {
					if (m.getConfidence() < cutoff) {
						continue;
					}

					Integer totalConfidence = tallied.get(m.getName());
					if (totalConfidence == null) {
						tallied.put(m.getName(), m.getConfidence());
					} else {
						tallied.put(m.getName(), totalConfidence + m.getConfidence());
					}
				}

				// create a tuple of charset name and its total confidence
				tallied.forEach((k, v) -> totalMatches.add(new Pair<>(k, v)));
			}

			// sort in descending order so the charset with highest total confidence is 0th
			Collections.sort(totalMatches, (o1, o2) -> o2.getRight().compareTo(o1.getRight()));
			selectedCharset = totalMatches.get(0).getLeft();
			int highConfidence = totalMatches.get(0).getRight();

			// prefer UTF-8 when its confidence is at least the same as the top match
			for (Pair<String, Integer> match : totalMatches) {
				if (match.getLeft().equals("UTF-8")) {
					if (match.getRight() >= highConfidence) {
						selectedCharset = "UTF-8";
					}
					break;
				}
			}

			// if we don't have many bytes make sure we have sufficient confidence before trusting the matched charset
			if (bytes.length < 40) {
				highConfidence *= .5;
			} else if (bytes.length < 100) {
				highConfidence *= .7;
			}
			if (highConfidence < 20) {
				selectedCharset = "UTF-8";
			}
		} else {
			// we have nothing to go on here, so default to utf-8
			selectedCharset = "UTF-8";
		}

		// verify its supported, the CharsetMatch doesn't enforce only java supported charsets
		if (!Charset.isSupported(selectedCharset)) {
			selectedCharset = "UTF-8";
		}
		return selectedCharset;
	}

	/**
	 * This will use the Tika media type detection mechanism to get the media type for the resource.
	 *
	 * @param bytes        Bytes of the resource to detect media type
	 * @param context      Current parser context
	 * @param useExtension Should the detector use the resource name to help detect the media type?
	 * @return The media type of the parser context resource
	 */
	public static MediaType detectMediaType(byte[] bytes, ParserContext context, boolean useExtension) {
		final Detector detector = tikaConfig.getDetector();
		final String resourceName = context.containsKey("file_name") ? context.getFileName() : context.getResourceName();
		final Optional<String> contentType = context.getContentType();
		final Metadata m = new Metadata();
		m.add("resourceName", resourceName);
		if (contentType.isPresent() && !contentType.get().equals("detect")) {
			m.add("Content-Type", contentType.get());
		}
		MediaType mt = null;
		try {
			// See if we can detect anything based on the file extension first
			if (useExtension && !StringUtils.isBlank(resourceName)) {
				final Tika tika = new Tika(detector, tikaConfig.getParser(), tikaConfig.getTranslator());
				mt = MediaType.parse(tika.detect(resourceName));
			}

			// If we don't get any meaningful information from the file name then use the byte stream
			if (mt == null || org.apache.tika.mime.MediaType.OCTET_STREAM.equals(mt)) {
				mt = detector.detect(new ByteArrayInputStream(bytes), m);
			}
		} catch (IOException e) {
			LOG.debug("Error detecting media type, context={}, exception={}", context, e.getMessage());
		}

		if (!contentType.isPresent() || contentType.get().equals("application/x-www-form-urlencoded")
				|| contentType.get().equals(MediaType.OCTET_STREAM.toString()) || contentType.get().equals("detect")) {
			if (mt != null) {
				// store detected media type
				context.setContentType(mt.toString());
			} else {
				// there was no media type on the original context and we were unable to detect something, so set it to binary
				context.setContentType(MediaType.OCTET_STREAM.toString());
			}
		}

		return mt;
	}

	public static <X extends IOException> void handleError(ParserStageConfig.ErrorHandling errorHandling, ParserContext context, Emitter emitter,
	                                                       MetricRegistry metricRegistry, X parsingException) throws X {
		final String resourceName = context.getAbsoluteResourceName();
		emitter.emitError(parsingException, context);
		switch (errorHandling) {
			case IGNORE:
				LOG.debug("Encountered a parsing error, ignoring: " + resourceName);
				break;
			case LOG:
				LOG.error("Encountered a parsing error, continuing: " + resourceName, parsingException);
				break;
			case FAIL:
				metricRegistry.meter("error.abort").mark();
				LOG.error("Encountered a parsing error, aborting: " + resourceName);
				throw parsingException;
			case MARK:
				LOG.debug("Encountered a parsing error, marking failed document: {}", resourceName);
				final PipelineDocument errorDocument = ParserUtils.newDocumentFromMetadata(context);
				errorDocument.addField(ParserContext.ERROR_MESSAGE, parsingException.getMessage());
				errorDocument.addHint(ParserContext.ERROR_MESSAGE, "type_string");
				errorDocument.addField(ParserContext.ERROR_CLASS, parsingException.getClass().getSimpleName());
				errorDocument.addHint(ParserContext.ERROR_CLASS, "type_string");
				if (parsingException instanceof MarkableError) {
					((MarkableError)parsingException).accept(errorDocument);
				}
				emitter.emitDocument(errorDocument, context);
				break;
		}
	}

	/**
	 * Resets the document ID if the config specifies a different ID field.
	 *
	 * @param idField the idField used for the override. If it is null or the document has no value for the idField, nothing happens.
	 * @param doc the document, whose ID is updated.
	 */
	public static void generateDocumentID(PipelineDocument doc, @Nullable String idField) {
		if (idField == null) {
			return;
		}

		if (doc.hasField(idField) && doc.getFirstFieldValue(idField) != null) {
			doc.setId(String.valueOf(doc.getFirstFieldValue(idField)));
		}
	}

	/**
	 * Truncates the size of all fields in the document to the given maxFieldLength.
	 *
	 * @param doc the document to be truncated.
	 * @param maxFieldLength the upper limit for the amount of chars or bytes per field value.
	 */
	public static void truncateDocumentFields(PipelineDocument doc, int maxFieldLength) {
		if (maxFieldLength < 0) {
			return;
		}

		for (String fieldName : doc.getAllFieldNames()) {
			for (PipelineField field : doc.getFields(fieldName)) {
				final Object fieldValue = field.getValue();
				if (fieldValue instanceof String) {
					// abbreviate needs a width of at least 4
					field.setValue(StringUtils.abbreviate((String) fieldValue, Math.max(maxFieldLength, 4)));
				} else if (fieldValue instanceof byte[]) {
					final byte[] byteArray = ((byte[]) fieldValue);
					if (byteArray.length > maxFieldLength) {
						field.setValue(Arrays.copyOf(byteArray, maxFieldLength));
					}
				}
			}
		}
	}

}
