/*
 * Starts the app by showing CalendarScreen inside a Material 3 theme and surface, and passes it
 * the GongsuViewModel scoped to this activity.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.ui.CalendarScreen
import com.example.ui.GongsuViewModel

class MainActivity : ComponentActivity() {
    /**
     * viewModels() creates the view model on first access and keeps it across configuration
     * changes such as rotation, so CalendarScreen gets the retained instance rather than a fresh
     * one.
     */
    private val viewModel: GongsuViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface {
                    CalendarScreen(viewModel)
                }
            }
        }
    }
}

@Composable
fun Greeting(name: String, modifier: Modifier = Modifier) {
    Text(
        text = "Hello $name!",
        modifier = modifier
    )
}
