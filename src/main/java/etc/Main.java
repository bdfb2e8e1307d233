/*
 * Starts the JavaFX editor. main opens the application log and launches; start loads main.fxml and
 * keeps the stage and its controller in static fields. The other controllers reach the shared
 * cache and the owner window through those fields. The log is closed when the main window hides.
 */
package etc;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import unnamed.ApplicationLog;
import unnamed.PureJavaToolkit;

public class Main extends Application {

    public static Stage stage;

    public static MainController controller;

    @Override
    public void start(Stage primaryStage) throws Exception {
        stage = primaryStage;
        final FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/fxml/main.fxml"));
        final Parent root = loader.load();
        controller = loader.getController();
        primaryStage.setTitle("Interface editor");
        primaryStage.setScene(new Scene(root, 1200, 800));
        primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("/images/favicon.png")));
        primaryStage.setOnHiding($ -> ApplicationLog.close());
        primaryStage.show();
        // The renderer is created over the controller's canvas only after the stage is shown, and
        // the full screen render mode is then selected.
        controller.renderer = new PureJavaToolkit(controller.canvas);
        controller.renderModeGroup.selectToggle(controller.fullScreenMenuItem);
    }

    public static void main(String[] args) {
        ApplicationLog.open();
        ApplicationLog.log("Starting application.");
        launch(args);
    }
}
