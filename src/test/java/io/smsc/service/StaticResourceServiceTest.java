/*
 * Checks the resource service in a full Spring context. A temporary UTF-8 file, addressed by its
 * file: URI, must read back the same as text, as bytes, as a stream and as a Resource. A missing
 * classpath resource must fail with an exception whose message names the location.
 */
package io.smsc.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.util.StreamUtils;

@RunWith(SpringRunner.class)
@SpringBootTest
public class StaticResourceServiceTest {

	/**
	 * Non-ASCII text makes a wrong charset in getContent show up as a mismatch, since its UTF-8
	 * bytes outnumber its five characters.
	 */
	private static final byte[] TEXT = "Grüße".getBytes(StandardCharsets.UTF_8);

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	@Autowired
	private StaticResourceService staticResourceService;

	@Test
	public void readsAResourceInEachForm() throws Exception {
		File file = folder.newFile("greeting.txt");
		Files.write(file.toPath(), TEXT);
		String uri = file.toURI().toString();
		assertThat(staticResourceService.getContent(uri)).isEqualTo("Grüße");
		assertThat(staticResourceService.getBinarayContent(uri)).isEqualTo(TEXT);
		// The test closes the stream itself, because getInputStream leaves closing to the caller.
		try (InputStream inputStream = staticResourceService.getInputStream(uri)) {
			assertThat(StreamUtils.copyToByteArray(inputStream)).isEqualTo(TEXT);
		}
		// getFile gives back the same file, so the URI was resolved on the file system.
		assertThat(staticResourceService.getResource(uri).getFile()).isEqualTo(file);
	}

	@Test
	public void aResourceThatCannotBeReadNamesItsUri() {
		// Asserting only RuntimeException keeps the test independent of which unchecked type wraps
		// the read failure.
		assertThatThrownBy(() -> staticResourceService.getContent("classpath:missing.txt"))
				.isInstanceOf(RuntimeException.class).hasMessageContaining("classpath:missing.txt");
	}
}
