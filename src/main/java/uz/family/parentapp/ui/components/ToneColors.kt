package uz.family.parentapp.ui.components
