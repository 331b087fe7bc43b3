// Stand-in for the maker's properties library, which can't be had: the members that this project
// calls, handing the real work on to commons-configuration2's PropertiesConfiguration.
package io.toro.properties;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.convert.DefaultConversionHandler;
import org.apache.commons.configuration2.convert.DefaultListDelimiterHandler;
import org.apache.commons.configuration2.event.ConfigurationEvent;
import org.apache.commons.configuration2.event.EventListener;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.ex.ConfigurationRuntimeException;
import org.apache.commons.configuration2.io.FileHandler;

/**
 * Properties bound to one file: loaded from it when it exists, and written back to it on each
 * {@code setProperty}, {@code clearProperty} and {@code setComment}.
 */
public class ToroProperties extends PropertiesConfiguration {

    private final FileHandler file;

    public ToroProperties(Path path) {
        // Values are stored whole; only conversions to arrays split them at commas.
        final DefaultConversionHandler conversionHandler = new DefaultConversionHandler();
        conversionHandler.setListDelimiterHandler(new DefaultListDelimiterHandler(','));
        setConversionHandler(conversionHandler);

        file = new FileHandler(this);
        file.setFile(path.toFile());
        if (Files.exists(path)) {
            try {
                file.load();
            } catch (ConfigurationException e) {
                throw new ConfigurationRuntimeException(e);
            }
        }

        // Listeners added after loading, so that only later changes are written back.
        final EventListener<ConfigurationEvent> saver = event -> {
            if (!event.isBeforeUpdate()) {
                save();
            }
        };
        addEventListener(ConfigurationEvent.SET_PROPERTY, saver);
        addEventListener(ConfigurationEvent.CLEAR_PROPERTY, saver);
    }

    public void setComment(String key, String comment) {
        getLayout().setComment(key, comment);
        save();
    }

    public Optional<String> getComment(String key) {
        return Optional.ofNullable(getLayout().getCanonicalComment(key, false));
    }

    private void save() {
        try {
            file.save();
        } catch (ConfigurationException e) {
            throw new ConfigurationRuntimeException(e);
        }
    }
}
