/*
 * Hosts three bottom-navigation tabs in fragment_container, starting on the service tab, and runs
 * a version check each time the activity is created.
 */
package com.lansarix.weighscale

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lansarix.weighscale.fragments.MessageFragment
import com.lansarix.weighscale.fragments.ProfileFragment
import com.lansarix.weighscale.fragments.ServiceFragment
import com.lansarix.weighscale.utils.VersionManager

class MainActivity : AppCompatActivity() {

    private lateinit var bottomNavigationView: BottomNavigationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // 检查版本更新
        VersionManager(this).checkUpdate()

        bottomNavigationView = findViewById(R.id.bottom_navigation)

        // 默认显示服务 Fragment
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, ServiceFragment())
                .commit()
        }

        // Each selection builds a new fragment and replaces the current one, so a tab's state is
        // not kept across switches; returning false for an unknown id leaves the selection
        // unchanged.
        bottomNavigationView.setOnItemSelectedListener {
            val fragment: Fragment? = when (it.itemId) {
                R.id.navigation_message -> MessageFragment()
                R.id.navigation_service -> ServiceFragment()
                R.id.navigation_profile -> ProfileFragment()
                else -> null
            }
            if (fragment != null) {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commit()
                true
            } else {
                false
            }
        }
    }
}
